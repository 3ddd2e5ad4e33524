package com.velvonor.player.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.AssistantAction
import com.velvonor.player.model.AssistantMessage
import com.velvonor.player.model.AssistantMusicContent
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.MusicTaskEntry
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices

/** What the assistant screen shows: the assistant's whole state. */
typealias AssistantUiState = MusicAssistantState

/** One step the assistant took while answering, as its task journal records it. */
typealias AssistantResearchStep = MusicTaskEntry

/**
 * Returns the current value of the collected state, so the caller recomposes when that state
 * changes.
 */
internal fun assistantScreenState(state: State<AssistantUiState>): AssistantUiState = state.value

/** The steps of the assistant's current chat task. */
internal fun AssistantUiState.researchSteps(): List<AssistantResearchStep> =
    if (assistantTaskId.isBlank()) emptyList() else tasks.filter { it.parentId == assistantTaskId }

/** One row of the chat list: a message at its place in the session, or an action on offer. */
sealed class AssistantChatItem(val key: String, val contentType: String) {
    /**
     * The key uses the message's position in the session. Appending keeps existing keys, but
     * removing an earlier message shifts every later key.
     */
    class Message(val message: IndexedValue<AssistantMessage>) : AssistantChatItem("message:${message.index}", "message")
    /**
     * The "message:" and "action:" prefixes keep the two kinds of row from sharing a key in one
     * list.
     */
    class Action(val action: AssistantAction) : AssistantChatItem("action:${action.id}", "action")
}

/**
 * This is a hard cast, so it throws for anything that is not a chat item. The content type below
 * uses a safe cast and gives null instead.
 */
internal val assistantChatKey: (Any?) -> Any = { (it as AssistantChatItem).key }
internal val assistantChatContentType: (Any?) -> Any? = { (it as? AssistantChatItem)?.contentType }

/** The user's own words as typed; an assistant reply drawn as Markdown. */
@Composable
internal fun AssistantBubbleContent(user: Boolean, music: AssistantMusicContent) {
    if (user) {
        Text(music.text, Modifier.padding(horizontal = 14.dp, vertical = 10.dp), style = MaterialTheme.typography.bodyLarge)
    } else {
        AssistantReply(music.text, Modifier.padding(vertical = 4.dp))
    }
}

/** Plays the tapped track with the reply's tracks as the queue. */
internal fun appendTracksAction(feature: MusicFeatureController, music: AssistantMusicContent): (Track) -> Unit =
    { track -> feature.onPlay(track, music.tracks) }

/** Runs the action the way App handles assistant actions, then tells the assistant it was taken. */
internal fun assistantActionClick(feature: MusicFeatureController, action: AssistantAction, assistant: MusicAssistantServices): () -> Unit =
    {
        feature.launch {
            // The finally block acknowledges the action even when onAction throws or the coroutine
            // is cancelled.
            try {
                feature.onAction(action)
            } finally {
                assistant.acknowledgeAction(action.id)
            }
        }
    }

@Composable
internal fun AssistantActionLabel(action: AssistantAction) {
    Text(action.label)
}
