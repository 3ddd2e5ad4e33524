/*
 * Sends a tutorial completion event when the Lyrics or Queue pane shows; other panes or a null
 * controller do nothing.
 */
package com.velvonor.player.ui

import com.velvonor.player.tutorial.TutorialCompletion

internal fun reportPaneViewed(
    effectivePane: PlayerPane,
    tutorial: TutorialController?,
) {
    if (effectivePane == PlayerPane.Lyrics) tutorial?.event(TutorialCompletion.LyricsViewed)
    if (effectivePane == PlayerPane.Queue) tutorial?.event(TutorialCompletion.QueueViewed)
}
