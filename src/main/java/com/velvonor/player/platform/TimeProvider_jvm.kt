/*
 * Returns the current hour, 0 to 23, in the JVM default time zone.
 */
package com.velvonor.player.platform

import java.util.Calendar

internal fun currentHourOfDay(): Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
