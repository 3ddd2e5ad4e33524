package com.velvonor.player.ui

/** Window size bands used to pick a layout. */
private enum class WindowClass { Compact, Medium, Expanded }
