/*
 * Suspends until the join call on the application tasks returns.
 */
package com.velvonor.player

import com.velvonor.player.application.ApplicationTasks

suspend fun joinTasks(tasks: ApplicationTasks) {
    tasks.join()
}
