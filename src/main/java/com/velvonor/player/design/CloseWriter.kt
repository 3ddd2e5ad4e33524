package com.velvonor.player.design

import com.velvonor.player.data.PersistenceQueue

/** Closes [writer] and suspends until it has joined. */
suspend fun closeWriter(writer: PersistenceQueue) {
    // Returns only after the writer has joined, unlike a plain close.
    writer.closeAndJoin()
}
