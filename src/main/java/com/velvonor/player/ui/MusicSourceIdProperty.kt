/*
 * Function value that maps a MusicSourceInfo to its id string.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.MusicSourceInfo

internal val sourceIdProperty: (MusicSourceInfo) -> String = MusicSourceInfo::id
