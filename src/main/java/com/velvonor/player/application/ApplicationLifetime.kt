/*
 * Coordinates an ordered application shutdown. Callers register named stop hooks, completion hooks
 * and drains, and close snapshots them. One background coroutine then runs every stop, then every
 * completion, then every drain, then the platform release. A step that throws is recorded in
 * shutdownFailures and the sequence continues. The first close call wins and sets stopping to
 * true, and every later call receives that same job.
 */
package com.velvonor.player.application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ApplicationLifetime(
    private val releasePlatform: () -> Unit
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the shutdown job cancels the
     * whole scope in its finally block.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Holds the shutdown job; a non-null value means closing has begun, and it is set once through
     * compareAndSet.
     */
    private val closing = MutableStateFlow<Job?>(null)
    /**
     * Linked maps run hooks in registration order; registering an existing name replaces its hook
     * but keeps its original position.
     */
    private val stops = linkedMapOf<String, () -> Unit>()
    private val stoppingState = MutableStateFlow(false)
    private val completions = linkedMapOf<String, suspend () -> Unit>()
    private val drains = linkedMapOf<String, suspend () -> Unit>()
    private val failures = MutableStateFlow<List<Throwable>>(emptyList())

    val stopping: StateFlow<Boolean> get() = stoppingState

    val shutdownFailures: StateFlow<List<Throwable>> get() = failures

    val isClosing: Boolean get() = closing.value != null

    /**
     * Like registerStop and registerCompletion, this throws IllegalStateException once close has
     * stored its job.
     */
    fun register(name: String, drain: suspend () -> Unit) {
        check(!isClosing) { "Application is closing" }
        drains[name] = drain
    }

    fun registerStop(name: String, stop: () -> Unit) {
        check(!isClosing) { "Application is closing" }
        stops[name] = stop
    }

    fun registerCompletion(name: String, completion: suspend () -> Unit) {
        check(!isClosing) { "Application is closing" }
        completions[name] = completion
    }

    fun close(): Job {
        // A repeated call returns the existing job without taking a new snapshot.
        closing.value?.let { return it }
        val producers = stops.values.toList()
        val settled = completions.values.toList()
        val accepted = drains.values.toList()
        // LAZY keeps the job from running until this call wins the compareAndSet below, so a
        // losing job is cancelled before it ever starts.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                producers.forEach { stop ->
                    try {
                        stop()
                    } catch (failure: Exception) {
                        // Failures are appended, so shutdownFailures lists them in the order they
                        // occurred across all four phases.
                        failures.value = failures.value + failure
                    }
                }
                settled.forEach { completion ->
                    try {
                        completion()
                    } catch (failure: Exception) {
                        failures.value = failures.value + failure
                    }
                }
                accepted.forEach { drain ->
                    try {
                        drain()
                    } catch (failure: Exception) {
                        failures.value = failures.value + failure
                    }
                }
                try {
                    releasePlatform()
                } catch (failure: Exception) {
                    failures.value = failures.value + failure
                }
            } finally {
                // This runs even if a step throws something that is not an Exception, so the scope
                // is always cancelled when the job ends.
                scope.cancel()
            }
        }
        // Only the first caller starts its job; a losing caller drops its own and returns the winner's.
        if (closing.compareAndSet(null, job)) {
            // This is set before start, so observers see stopping as soon as the winning job
            // exists.
            stoppingState.value = true
            job.start()
            return job
        }
        job.cancel()
        return checkNotNull(closing.value)
    }
}
