/*
 * Runs a QR-code login dialog for the Bilibili account: it asks the platform services for a QR
 * session, draws that session's bit matrix on a Canvas, and polls the login status every two
 * seconds until the user confirms, the code expires, or polling stops. The two effects are chained
 * through shared state: the first one stores a new session, and the change in its qrcodeKey
 * restarts the polling effect. Incrementing refreshTrigger reruns the first effect, which resets
 * the state and replaces the session. The text below the code and the refresh controls read
 * statusMessage and isExpired.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.model.BiliQrPollStatus
import com.velvonor.player.model.BiliQrSession
import com.velvonor.player.platform.PlatformServices
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun BilibiliQrLoginDialog(
    services: PlatformServices?,
    onDismiss: () -> Unit,
    onSuccess: (cookie: String) -> Unit
) {
    // Stays null when services or its musicAssistant is null, or when session creation returns
    // null. In that case the dialog shows the failure message and the refresh button.
    var session by remember { mutableStateOf<BiliQrSession?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var statusMessage by remember { mutableStateOf("正在获取二维码...") }
    var isExpired by remember { mutableStateOf(false) }
    // This value is only a restart key for the session effect. Its number carries no other
    // meaning.
    var refreshTrigger by remember { mutableStateOf(0) }

    // Create / refresh QR session
    LaunchedEffect(refreshTrigger) {
        isLoading = true
        statusMessage = "正在获取二维码..."
        // The flag must be cleared before the new session is stored, because the polling loop for
        // the new key checks it and would otherwise exit at once.
        isExpired = false
        val newSession = services?.musicAssistant?.createBilibiliQrSession()
        // Assigning a session with a different qrcodeKey cancels the previous polling coroutine
        // and starts a new one. A null session makes the polling effect return immediately.
        session = newSession
        isLoading = false
        if (newSession == null) {
            statusMessage = "获取二维码失败，请检查网络后重试"
        } else {
            statusMessage = "请使用哔哩哔哩手机客户端扫码"
        }
    }

    // Poll for QR status
    LaunchedEffect(session?.qrcodeKey) {
        // The key is captured once, so every poll in this loop asks about the session that started
        // it.
        val currentKey = session?.qrcodeKey ?: return@LaunchedEffect
        // The loop ends when the effect is cancelled, when the code expires, on SUCCESS, or when
        // the poll returns null.
        while (isActive && !isExpired) {
            // The wait comes before the first request, so the first poll happens two seconds after
            // the session appears. The delay is also where cancellation takes effect.
            delay(2000)
            // A null result, for example when services is null, ends polling without changing the
            // message.
            val result = services?.musicAssistant?.pollBilibiliQrStatus(currentKey)
                ?: break
            when (result.status) {
                BiliQrPollStatus.WAITING -> statusMessage = result.message.ifBlank { "请使用哔哩哔哩手机客户端扫码" }
                BiliQrPollStatus.SCANNED -> statusMessage = result.message.ifBlank { "已扫码，请在手机端确认登录" }
                BiliQrPollStatus.SUCCESS -> {
                    statusMessage = "登录成功！正在保存..."
                    // onSuccess only receives a non-blank cookie. The loop breaks either way.
                    val cookie = result.cookie ?: ""
                    if (cookie.isNotBlank()) {
                        onSuccess(cookie)
                    }
                    break
                }
                BiliQrPollStatus.EXPIRED -> {
                    isExpired = true
                    statusMessage = result.message.ifBlank { "二维码已失效，请刷新" }
                    break
                }
                // Unlike the other terminal states, ERROR shows the message and keeps polling.
                BiliQrPollStatus.ERROR -> {
                    statusMessage = result.message
                }
            }
        }
    }

    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("扫码登录哔哩哔哩") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // QR Code area
                Box(
                    modifier = Modifier.size(210.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // When loading has finished but session is null, this area stays empty.
                    if (isLoading) {
                        CircularProgressIndicator()
                    } else {
                        session?.let { currentSession ->
                            Box(
                                modifier = Modifier
                                    .size(200.dp)
                                    .background(Color.White, RoundedCornerShape(8.dp))
                                    .padding(8.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Canvas(modifier = Modifier.fillMaxSize()) {
                                    val matrixSize = currentSession.matrixSize
                                    if (matrixSize > 0) {
                                        // The Canvas fills the 200dp box inside its 8dp padding,
                                        // so it is 184dp wide. A 23-module matrix on a canvas 184
                                        // pixels wide gives 8-pixel cells.
                                        val cellSize = size.width / matrixSize
                                        for (y in 0 until matrixSize) {
                                            for (x in 0 until matrixSize) {
                                                // Bits are stored row by row. With matrixSize 23,
                                                // column 2 of row 1 is index 1 * 23 + 2 = 25. The
                                                // list must hold at least matrixSize squared
                                                // entries.
                                                if (currentSession.bits[y * matrixSize + x]) {
                                                    drawRect(
                                                        color = Color.Black,
                                                        topLeft = Offset(x * cellSize, y * cellSize),
                                                        size = Size(cellSize, cellSize)
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                                // A translucent white layer covers the expired code and puts the
                                // refresh action on top of it.
                                if (isExpired) {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .background(Color.White.copy(alpha = 0.88f)),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        FilledTonalButton(onClick = { refreshTrigger++ }) {
                                            Text("刷新二维码")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
                // The status text turns the error colour only while the code is expired.
                Text(
                    text = statusMessage,
                    color = if (isExpired) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        },
        confirmButton = {
            if (isExpired || session == null) {
                // This button also appears during the first load, because session is still null
                // then. Pressing it restarts the session effect and cancels the fetch in progress.
                TextButton(onClick = { refreshTrigger++ }) { Text("刷新二维码") }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}
