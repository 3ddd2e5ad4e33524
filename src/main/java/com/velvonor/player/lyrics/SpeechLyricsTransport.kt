/*
 * One suspending call turns a PCM file into a SpeechRecognition, reporting ImportProgress as it
 * goes.
 */
package com.velvonor.player.lyrics

import com.velvonor.player.model.ImportProgress
import java.nio.file.Path

interface SpeechLyricsTransport {
    suspend fun recognize(key: String, url: String, pcm: Path, onProgress: (ImportProgress) -> Unit): SpeechRecognition
}
