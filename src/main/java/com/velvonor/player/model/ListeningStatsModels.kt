/*
 * Turns seconds into a short label: 3725 gives 1 hour 2 minutes, dropping leftover seconds; zero
 * or less gets a fixed label.
 */
package com.velvonor.player.model

fun formatListeningSeconds(seconds: Long): String {
    if (seconds <= 0) return "未听过"
    val hours = seconds / 3600
    val mins = (seconds % 3600) / 60
    val secs = seconds % 60
    return when {
        hours > 0 -> "${hours}小时" + if (mins > 0) "${mins}分钟" else ""
        mins > 0 -> "${mins}分钟"
        else -> "${secs}秒"
    }
}
