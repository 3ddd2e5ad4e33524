/*
 * Lists the five states that a QR login poll can report.
 */
package com.velvonor.player.model

enum class BiliQrPollStatus {
    WAITING,
    SCANNED,
    EXPIRED,
    SUCCESS,
    ERROR
}
