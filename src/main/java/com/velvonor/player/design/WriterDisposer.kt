package com.velvonor.player.design

import androidx.compose.runtime.DisposableEffectResult
import com.velvonor.player.data.PersistenceQueue

/** Disposer that closes the queue when the effect leaves composition. */
class WriterDisposer(private val writer: PersistenceQueue) : DisposableEffectResult {

    /**
     * Plain close with no join: dispose cannot suspend. Use closeWriter when the caller must wait
     * for the join.
     */
    override fun dispose() {
        writer.close()
    }
}
