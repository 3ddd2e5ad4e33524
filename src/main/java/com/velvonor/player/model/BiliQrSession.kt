/*
 * Pairs a QR login key and URL with the code's bits and matrix size. Equality compares the
 * BooleanArray by reference, not by content.
 */
package com.velvonor.player.model

data class BiliQrSession(
    val qrcodeKey: String,
    val loginUrl: String,
    val matrixSize: Int,
    val bits: BooleanArray
)
