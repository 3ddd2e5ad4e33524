/*
 * Task states; failures treats Failed, Cancelled and Interrupted as unsuccessful outcomes.
 */
package com.velvonor.player.model

enum class MusicTaskOutcome { Running, Completed, Failed, Cancelled, Interrupted }
