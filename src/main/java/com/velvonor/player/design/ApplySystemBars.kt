package com.velvonor.player.design

import com.velvonor.player.platform.PlatformServices

// Applies the system bar style and window background for the current theme.
internal fun applySystemBars(
    services: PlatformServices,
    dark: Boolean,
    canvas: Int,
) {
    // Bar style and window background come from one theme, so dark and canvas should describe the
    // same theme.
    services.updateSystemBars(dark)
    services.updateWindowBackground(canvas)
}
