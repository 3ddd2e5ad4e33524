/*
 * Closes the persistence queue through closeAndJoin, suspending until that call returns.
 */
package com.velvonor.player

import com.velvonor.player.data.PersistenceQueue

suspend fun closePersistence(persistence: PersistenceQueue) {
    persistence.closeAndJoin()
}
