/*
 * Builds a callback that closes the application tasks when invoked.
 */
package com.velvonor.player

import com.velvonor.player.application.ApplicationTasks

fun closeTasksAction(tasks: ApplicationTasks): () -> Unit =
    { tasks.close() }
