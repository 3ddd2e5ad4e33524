package com.velvonor.player.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formats a weather update timestamp as local month-day and time. */
fun formatWeatherUpdate(timestamp: Long): String =
    SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(timestamp))
