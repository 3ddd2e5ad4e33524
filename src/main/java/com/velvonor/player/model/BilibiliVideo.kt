/*
 * Identifies one video part by bvid and cid. page defaults to 1 and uploaderId to 0.
 */
package com.velvonor.player.model

data class BilibiliVideo(
    val bvid: String,
    val cid: Long,
    val title: String,
    val uploader: String,
    val coverUrl: String,
    val durationSeconds: Int,
    val page: Int = 1,
    val uploaderId: Long = 0L
)
