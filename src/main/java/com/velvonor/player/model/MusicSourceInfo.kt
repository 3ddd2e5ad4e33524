/*
 * Immutable description of one music source; only id and name lack defaults.
 */
package com.velvonor.player.model

data class MusicSourceInfo(
    val id: String,
    val name: String,
    val version: String = "",
    val enabled: Boolean = true,
    val capabilities: List<String> = emptyList(),
    val message: String = ""
)
