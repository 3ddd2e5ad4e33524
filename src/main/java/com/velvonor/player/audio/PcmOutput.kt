/*
 * Sink contract for PCM playback with start/stop control and write accounting.
 */
package com.velvonor.player.audio

interface PcmOutput : AutoCloseable {
    val available: Int
    val framePosition: Long
    fun start()
    fun stop()
    fun write(bytes: ByteArray, offset: Int, length: Int): Int
}
