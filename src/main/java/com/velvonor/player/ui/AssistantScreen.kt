/*
 * Draws the assistant chat from the assistant's state flow. From top to bottom it shows a header
 * with a new-conversation button, a row of session chips, a lazy list of messages followed by the
 * offered actions, a running-task bar and a composer that can attach screenshots. Nothing is drawn
 * when no feature controller is provided, and a notice appears when the platform has no assistant.
 * Switching, creating and deleting sessions and sending messages each run as a coroutine through
 * feature.launch. The draft text and the attached images stay in remembered local state until a
 * send clears them.
 */
package com.velvonor.player.ui

import com.velvonor.player.platform.ResonanceBackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.model.AiImage
import com.velvonor.player.model.AssistantSession
import com.velvonor.player.tutorial.TutorialTarget

/**
 * The chat with the music assistant: sessions along the top, the current session's messages and
 * offered actions, and the composer. A message with images is a playlist screenshot to import.
 */
@Composable
fun AssistantScreen(compact: Boolean, onBack: () -> Unit) {
    // Without a feature controller in the composition the screen returns here, before its back
    // handler is registered.
    val feature = LocalMusicFeatures.current ?: return
    val tutorial = LocalTutorial.current
    val assistant = feature.assistant
    // The session waiting for delete confirmation; a non-null value shows the dialog after the
    // Column.
    var deleting by remember { mutableStateOf<AssistantSession?>(null) }
    ResonanceBackHandler(enabled = true, onBack = onBack)
    Column(Modifier.fillMaxSize().padding(if (compact) 12.dp else 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            Text("音乐助手", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
            // The new-conversation button appears only when the platform supplies an assistant.
            if (assistant != null) TextButton(onClick = { feature.launch { createSessionFromHeader(assistant) } }) {
                Icon(Icons.Default.Add, null)
                Text("新对话")
            }
        }
        if (assistant == null) {
            Text("此平台没有音乐助手", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // This leaves only the Column's lambda. The code after the Column, the delete dialog
            // and AssistantDeletionPrompt, still composes.
            return@Column
        }
        // The State object is kept alongside its snapshot because the message and action row
        // builders take it as an argument.
        val stateDelegate = assistant.state.collectAsState()
        val state = assistantScreenState(stateDelegate)
        var draft by remember { mutableStateOf("") }
        var images by remember { mutableStateOf(emptyList<AiImage>()) }

        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips are keyed by session id. While a task runs, chip selection is disabled, so the
            // current session can't be switched under a running answer.
            items(state.sessions, key = { it.id }) { session ->
                FilterChip(
                    selected = session.id == state.currentSessionId,
                    onClick = { feature.launch { switchToSession(assistant, session) } },
                    label = { Text(session.title.take(24)) },
                    trailingIcon = {
                        Icon(Icons.Default.Close, "删除对话", Modifier.size(16.dp).clickable { deleting = session })
                    },
                    enabled = !state.task.running,
                )
            }
        }

        // Each message keeps its index in the session, and AssistantChatItem.Message builds its
        // list key from that index.
        val messages = state.messages.withIndex().toList()
        val messageItems = messages.map { AssistantChatItem.Message(it) }
        val actionItems = state.actions.map { AssistantChatItem.Action(it) }
        // Library tracks indexed by id, rebuilt only when feature.library changes.
        val byId = remember(feature.library) { feature.library.associateBy { it.id } }
        // The model name is taken from the first connection whose provider matches the selected
        // assistant provider. With no match it is an empty string.
        val activeModel = feature.settings.connections.firstOrNull { it.provider == feature.settings.assistantProvider }?.model.orEmpty()
        val messageRow = AssistantMessageItem(messages, byId, state.researchSteps(), feature, activeModel, stateDelegate)
        val actionRow = AssistantActionItem(state.actions, feature, assistant, stateDelegate)
        val listState = rememberLazyListState()
        // Scrolls to the last row whenever either count changes. For example, with 3 messages and
        // 1 action the target is index 3, the action row. Nothing scrolls when both counts are
        // zero.
        LaunchedEffect(messages.size, actionItems.size) {
            if (messages.size + actionItems.size > 0) listState.animateScrollToItem(messages.size + actionItems.size - 1)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), listState, verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The hint shows only while the session has no messages. The start button is added
            // only when no session exists at all.
            if (messages.isEmpty()) item(key = "empty") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("问我找歌、建歌单、控制播放，或附上歌单截图导入。", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    if (state.sessions.isEmpty()) Button(onClick = { feature.launch { createSessionFromButton(assistant) } }) { Text("开始新对话") }
                }
            }
            // Messages are emitted before actions, so offered actions always sit at the bottom of
            // the list. Keys and content types come from the chat items.
            items(messageItems.size, AssistantItemKey(assistantChatKey, messageItems), AssistantItemContentType(assistantChatContentType, messageItems)) { index ->
                with(messageRow) { invoke(index) }
            }
            items(actionItems.size, AssistantItemKey(assistantChatKey, actionItems), AssistantItemContentType(assistantChatContentType, actionItems)) { index ->
                with(actionRow) { invoke(index) }
            }
        }

        // While a task runs, its stage text (or a generic processing label when the stage is
        // blank) shows beside a stop button that calls assistant.cancel.
        if (state.task.running) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Text(state.task.progress.stage.ifBlank { "正在处理" }, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = assistant::cancel) { Text("停止") }
        }
        if (feature.message.isNotBlank()) Text(feature.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        if (images.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
            Text("已附上 ${images.size} 张截图，发送后识别为歌单", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { images = emptyList() }) { Text("移除") }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Choosing images replaces any earlier attachment set instead of adding to it.
            IconButton(onClick = { feature.launch { images = feature.services.chooseAssistantImages() } }, Modifier.tutorialTarget(TutorialTarget.Screenshot), enabled = !state.task.running) {
                Icon(Icons.Default.Image, "附上歌单截图")
            }
            // Input is cut to 4,000 characters as it is typed.
            OutlinedTextField(draft, { draft = it.take(4_000) }, Modifier.weight(1f), placeholder = { Text("和音乐助手说点什么") }, maxLines = 5)
            // A blank message is never sent; images alone may go with a blank note.
            val canSend = !state.task.running && (draft.isNotBlank() || images.isNotEmpty())
            // Text and images are copied and cleared before the launch. The composer empties at
            // once, a second tap finds nothing to send, and sendChat runs with the copies.
            IconButton(onClick = {
                val text = draft.trim()
                val attachments = images
                draft = ""
                images = emptyList()
                feature.launch { sendChat(assistant, text, attachments, feature, tutorial) }
            }, Modifier.tutorialTarget(TutorialTarget.AssistantSend), enabled = canSend) { Icon(Icons.AutoMirrored.Filled.Send, "发送") }
        }
    }
    // Confirming closes the dialog first and then deletes the session in a coroutine. Dismissing
    // only clears the pending session.
    deleting?.let { session ->
        FrostedAlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("删除对话「${session.title}」？") },
            text = { Text("这段对话的全部消息将被删除。") },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    assistant?.let { feature.launch { deleteChatSession(it, session) } }
                }) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("取消") } },
        )
    }
    AssistantDeletionPrompt(feature)
}
