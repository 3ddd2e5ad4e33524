/*
 * Wraps a PlatformServices receiver as a zero-argument function whose invocation calls
 * cancelImport on it, usable as a callback.
 */
package com.velvonor.player.ui

import com.velvonor.player.platform.PlatformServices

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ImportScreenCancelAction(
    receiver: PlatformServices
) : FunctionReferenceImpl(
    0,
    receiver,
    PlatformServices::class.java,
    "cancelImport",
    "cancelImport()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (receiver as PlatformServices).run { cancelImport() }
    }
}
