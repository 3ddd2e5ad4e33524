/*
 * Launches block in the given scope while the composable stays in composition, restarting it when
 * scope or keys change and cancelling it on disposal.
 */
@file:JvmName("ApplicationTasksKt")

package com.velvonor.player.application

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ApplicationEffect(scope: CoroutineScope, vararg keys: Any?, block: suspend CoroutineScope.() -> Unit) {
    DisposableEffect(scope, *keys) {
        val handle = scope.launch(block = block)
        onDispose { handle.cancel() }
    }
}
