/*
 * Helper that reads a capped number of bytes from a stream.
 */
package com.velvonor.player.io

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** 读取至多 limit 个字节，流提前结束时返回已读到的部分。 */
fun InputStream.readUpTo(limit: Int): ByteArray {
    require(limit >= 0) { "读取上限不能为负数" }
    if (limit == 0) return ByteArray(0)
    val output = ByteArrayOutputStream(minOf(limit, DEFAULT_BUFFER_SIZE))
    val buffer = ByteArray(minOf(limit, DEFAULT_BUFFER_SIZE))
    var remaining = limit
    while (remaining > 0) {
        val read = read(buffer, 0, minOf(buffer.size, remaining))
        if (read < 0) break
        // A zero-length read does not mean end of stream, so one blocking single-byte read keeps
        // the loop advancing or detects the end.
        if (read == 0) {
            val single = read(); if (single < 0) break; output.write(single); remaining--
        } else { output.write(buffer, 0, read); remaining -= read }
    }
    return output.toByteArray()
}
