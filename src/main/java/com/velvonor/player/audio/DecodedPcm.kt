/*
 * Closable decoded PCM stream whose decoding can be verified or cancelled.
 */
package com.velvonor.player.audio

import java.io.InputStream

internal interface DecodedPcm : AutoCloseable {
    val input: InputStream
    fun verifyCompleted()
    fun cancel()
}
