/*
 * Holds one QR login poll outcome: a status, an optional cookie and a message that defaults to
 * empty.
 */
package com.velvonor.player.model

data class BiliQrPollResult(
    val status: BiliQrPollStatus,
    val cookie: String? = null,
    val message: String = ""
)
