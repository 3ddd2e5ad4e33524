/*
 * Turns an optional playlist name into a ".resonance" package file name, then finds an unused
 * variant of it. Characters Windows forbids in file names are replaced, the result is capped at 72
 * characters, and reserved device names get a prefix; uniqueSyncPackageFileName then tries "base
 * (2)", "base (3)" and so on until the caller's exists check returns false.
 */
package com.velvonor.player.model

fun syncPackageFileName(playlistName: String?): String {
    var value = (playlistName ?: "整个音乐库")
        .replace(Regex("[\\\\/:*?\"<>|\\p{Cc}]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim(' ', '.')
    // Stripping a suffix the user already typed keeps "Mix.resonance" from becoming
    // "Mix.resonance.resonance".
    if (value.endsWith(".resonance", ignoreCase = true)) {
        value = value.dropLast(".resonance".length).trim(' ', '.')
    }
    value = value.take(72)
    // Truncation may have split a surrogate pair; drop the dangling high half.
    if (value.lastOrNull()?.isHighSurrogate() == true) value = value.dropLast(1)
    value = value.trimEnd(' ', '.').ifBlank { "未命名歌单" }
    // Windows reserves these device names regardless of extension.
    val reserved = Regex("CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]")
        .matches(value.substringBefore('.').uppercase())
    if (reserved) value = "歌单 $value"
    return "$value.resonance"
}

fun uniqueSyncPackageFileName(preferred: String, exists: (String) -> Boolean): String {
    // 10 is the length of ".resonance", so only that suffix is removed.
    val base = if (preferred.endsWith(".resonance", true)) preferred.dropLast(10) else preferred
    var candidate = "$base.resonance"
    var index = 2
    while (exists(candidate)) {
        candidate = "$base ($index).resonance"
        index++
    }
    return candidate
}
