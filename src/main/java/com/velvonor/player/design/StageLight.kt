/*
 * File-private value holder for a light's position, radius and depth.
 */
package com.velvonor.player.design

private data class StageLight(
    val x: Float,
    val y: Float,
    val radius: Float,
    val depth: Float,
)
