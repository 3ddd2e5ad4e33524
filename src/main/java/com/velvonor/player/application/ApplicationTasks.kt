/*
 * Runs coroutines under one supervisor job and stores the latest uncaught exception in failures;
 * close cancels every task, and join waits for them to finish.
 */
package com.velvonor.player.application

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

class ApplicationTasks(context: CoroutineContext) {
    /**
     * As a supervisor, a failing child leaves its siblings running; it is cancelled along with the
     * context's Job, if there is one.
     */
    private val job = SupervisorJob(context[Job])
    val failures = MutableStateFlow<Throwable?>(null)
    val scope = CoroutineScope(
        context + job + CoroutineExceptionHandler { _, exception ->
            failures.value = exception
        },
    )

    fun close() = job.cancel()

    suspend fun join() = job.join()
}
