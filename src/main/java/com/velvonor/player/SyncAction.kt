/*
 * Lists the two sync actions: export and import.
 */
package com.velvonor.player

internal enum class SyncAction {
    Export,
    Import,
}
