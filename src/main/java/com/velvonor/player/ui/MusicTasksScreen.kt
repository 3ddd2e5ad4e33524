package com.velvonor.player.ui

import com.velvonor.player.model.MusicTaskOutcome

/**
 * Turns a stored outcome into the label shown to the listener.
 */
private fun MusicTaskOutcome.toUserLabel(): String = when (this) {
    // No else branch, so adding an outcome breaks compilation until labelled here.
    MusicTaskOutcome.Completed -> "已完成"
    MusicTaskOutcome.Running -> "处理中"
    MusicTaskOutcome.Cancelled -> "已取消"
    MusicTaskOutcome.Interrupted -> "被中断"
    MusicTaskOutcome.Failed -> "未完成"
}
