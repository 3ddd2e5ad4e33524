/*
 * Lists the audio effect presets. Each preset has a stable lowercase string id, a display name and
 * a descriptive subtitle.
 */
package com.velvonor.player.model

enum class AudioEffectPreset(val id: String, val displayName: String, val subtitle: String) {
    Off("off", "默认原声", "纯净未调校高保真直通"),
    Vocal("vocal", "纯净人声", "中频温润凸显，人声细节丰富"),
    BassBoost("bass_boost", "澎湃低音", "低频下潜有力，节奏鼓点浑厚"),
    Pop("pop", "现场流行", "均衡微提升，空间明快轻盈"),
    Rock("rock", "震撼摇滚", "动态两端提升，吉他鼓点鲜明"),
    Surround("surround", "3D 环绕", "立体声场扩宽，沉浸空间体验"),
    Karaoke("karaoke", "伴奏消音", "中置人声消除与低频保护");

    companion object {
        /**
         * Matches the id ignoring case, and falls back to Off for a null or unknown id. For
         * example, "BASS_BOOST" gives BassBoost and "x" gives Off.
         */
        fun fromId(id: String?): AudioEffectPreset = entries.firstOrNull { it.id.equals(id, true) } ?: Off
    }
}
