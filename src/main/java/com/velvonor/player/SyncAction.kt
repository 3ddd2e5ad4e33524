package com.velvonor.player

/**
 * Direction of a sync: Export or Import.
 */
private enum class SyncAction {
    Export,
    Import,
}
