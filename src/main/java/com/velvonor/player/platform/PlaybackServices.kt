/*
 * Declares the playback services a platform provides to the player: control calls, event flows for
 * progress, play state and track changes, and suspend load/save pairs for modes, presets,
 * snapshots, statistics and volume or gain values. Almost every member has a default that does
 * nothing or returns a fixed value, so a platform overrides only what it supports. The abstract
 * members are the ended, progress, playing and active-track flows plus play, setPlaying,
 * setPlaybackMode, setVolume, setPlaybackSpeed and seekTo. Several defaults are built from other
 * members: playbackIssues wraps each playbackErrors string, resumePlayback wraps the result of
 * loadPlaybackSnapshot, and restorePausedPlayback chains play, setPlaying and seekTo.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.AllListeningStats
import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.CalibrationStatus
import com.velvonor.player.model.ListeningStatsSnapshot
import com.velvonor.player.model.PlaybackModePreference
import com.velvonor.player.model.RepeatMode
import com.velvonor.player.model.SleepTimerOption
import com.velvonor.player.model.SleepTimerState
import com.velvonor.player.model.Track
import com.velvonor.player.model.TrackListeningStats
import com.velvonor.player.playback.NativePlaybackState
import com.velvonor.player.playback.PlaybackResume
import com.velvonor.player.playback.PlaybackSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

/**
 * 播放相关平台服务接口。
 */
interface PlaybackServices {
    /** 是否持久化原生播放快照 */
    val persistsNativePlaybackSnapshot: Boolean
        get() = false

    /** 听歌统计状态流 */
    val listeningStats: StateFlow<ListeningStatsSnapshot>?
        get() = null

    /** 播放错误事件流 */
    val playbackErrors: Flow<String>
        get() = emptyFlow()

    /** 结构化播放问题事件流 */
    val playbackIssues: Flow<PlaybackIssue>
        get() = playbackErrors.map { PlaybackIssue(it) }

    /** 判断播放问题是否对应当前原生播放器状态 */
    fun isCurrentPlaybackIssue(issue: PlaybackIssue): Boolean = true

    /** 睡眠定时状态流 */
    val sleepTimer: StateFlow<SleepTimerState>
        get() = MutableStateFlow(SleepTimerState())

    /** 设置睡眠定时 */
    fun setSleepTimer(option: SleepTimerOption) {}

    /** 设置人声消除 */
    fun setVocalSuppression(enabled: Boolean) {}

    /** 人声消除状态流 */
    fun isVocalSuppressionEnabled(): StateFlow<Boolean> = MutableStateFlow(false)

    /** 当前音效预设流 */
    val currentAudioEffectPreset: StateFlow<AudioEffectPreset>
        get() = MutableStateFlow(AudioEffectPreset.Off)

    /** 设置音效预设 */
    fun setAudioEffectPreset(preset: AudioEffectPreset) {
        // The default maps presets onto vocal suppression alone: Karaoke turns it on and every
        // other preset, Off included, turns it off. A platform that overrides only
        // setVocalSuppression still gets this mapping. This default does not change
        // currentAudioEffectPreset, whose default getter keeps reporting Off.
        setVocalSuppression(preset == AudioEffectPreset.Karaoke)
    }

    /** 为平台持久化读取音效预设 */
    suspend fun loadAudioEffectPreset(): AudioEffectPreset {
        // With no persistence the loaded preset is Off, the same value the default
        // currentAudioEffectPreset reports.
        return AudioEffectPreset.Off
    }

    /** 为平台持久化保存音效预设 */
    suspend fun saveAudioEffectPreset(preset: AudioEffectPreset) {
        // 默认无需保存
    }

    /** 记录一段播放时长到本地听歌统计 */
    suspend fun recordListeningDuration(trackId: String, deltaSeconds: Int, isCompleted: Boolean = false) {
        // 默认无需实现
    }

    /** 刷新听歌统计缓存 */
    suspend fun flushListeningStats() {
        // 默认无需实现
    }

    /** 获取指定歌曲的听歌统计 */
    fun getTrackListeningStats(trackId: String): TrackListeningStats? =
        null

    /** 获取所有歌曲的听歌统计 */
    fun getAllListeningStats(): AllListeningStats =
        AllListeningStats()

    /** 试听音频文件 */
    fun previewAudio(path: String) {
        // 默认无需实现
    }

    /** 停止音频试听 */
    fun stopAudioPreview() {
        // 默认无需实现
    }

    /** 为平台持久化读取最后一次已知的播放快照 */
    suspend fun loadPlaybackSnapshot(): PlaybackSnapshot? = null

    /** 为平台持久化保存最后一次已知的播放快照 */
    suspend fun savePlaybackSnapshot(snapshot: PlaybackSnapshot) {
        // 默认无需保存
    }

    /** 读取最后一次已知的播放快照 */
    suspend fun resumePlayback(queue: List<Track>): PlaybackResume? =
        loadPlaybackSnapshot()?.let { snapshot ->
            PlaybackResume(snapshot)
        }

    /** 恢复已知的播放进度但不启动播放 */
    fun restorePausedPlayback(
        track: Track,
        queue: List<Track>,
        progress: Float,
        shuffle: Boolean,
        repeatMode: RepeatMode,
    ) {
        // Restoring reuses the normal start path so track, queue, shuffle and repeat mode are
        // loaded exactly as for a fresh play call. The pause and the seek must come after it,
        // because before this call the platform may still hold a different track.
        play(track, queue, shuffle, repeatMode)
        // Pausing right after play keeps the restored track from starting audibly. A platform
        // whose play call starts output at once may still emit a brief isPlayingChanges true
        // before this false.
        setPlaying(false)
        // The seek comes last so the saved progress lands on the track loaded above. For example,
        // a saved progress of 0.25 is passed straight through as the seekTo fraction.
        seekTo(progress)
    }

    /** 当前歌曲自然结束时的事件流 */
    val playbackEnded: Flow<Unit>

    /** 当前原生播放进度的毫秒数 */
    val playbackPositionMs: Long? get() = null

    /** 当前原生播放状态 */
    val currentPlaybackState: NativePlaybackState? get() = null

    /** 当前播放进度事件流 */
    val playbackProgress: Flow<Float>

    /** 当前播放状态变化事件流 */
    val isPlayingChanges: Flow<Boolean>

    /** 当前播放缓冲状态变化事件流 */
    val isBufferingChanges: Flow<Boolean> get() = emptyFlow()

    /** 实际进入播放器的歌曲变化事件流 */
    val activeTrackChanges: Flow<String>

    /** 为平台持久化读取最后一次已知的播放模式 */
    suspend fun loadPlaybackMode(): PlaybackModePreference =
        PlaybackModePreference()

    /** 为平台持久化保存最后一次已知的播放模式 */
    suspend fun savePlaybackMode(shuffle: Boolean, repeatMode: RepeatMode) {
        // 默认无需保存
    }

    /**
     * Abstract, so every platform must implement it. Shuffle and repeat mode travel with the track
     * and queue so the mode is set when the queue is built, not in a separate setPlaybackMode
     * call.
     */
    fun play(track: Track, queue: List<Track>, shuffle: Boolean, repeatMode: RepeatMode)
    /**
     * The default ignores queue edits. A platform that leaves it unchanged keeps the queue from
     * the last play call until play is called again.
     */
    fun updatePlaybackQueue(track: Track, queue: List<Track>) {}
    /**
     * Abstract. restorePausedPlayback calls it with false right after play, so an implementation
     * must accept a pause for a track it has only just loaded.
     */
    fun setPlaying(isPlaying: Boolean)
    fun setPlaybackMode(shuffle: Boolean, repeatMode: RepeatMode)
    fun setVolume(volume: Float)
    fun setPlaybackSpeed(speed: Float)
    /**
     * Abstract. It takes a Float fraction rather than milliseconds, the same value
     * restorePausedPlayback receives as progress.
     */
    fun seekTo(fraction: Float)

    /** 读取单曲音量增益（本地音量） */
    suspend fun loadTrackVolume(trackId: String): Float? = null

    /** 保存单曲音量增益 */
    suspend fun saveTrackVolume(trackId: String, volume: Float) {}

    /** 读取歌单音量增益 */
    suspend fun loadPlaylistVolume(playlistId: String): Float? = null

    /** 保存歌单音量增益 */
    suspend fun savePlaylistVolume(playlistId: String, volume: Float) {}

    /** 读取全局音量增益 */
    suspend fun loadGlobalVolume(): Float = 1f

    /** 保存全局音量增益 */
    suspend fun saveGlobalVolume(volume: Float) {}

    /** 读取歌曲增益 */
    suspend fun loadTrackGain(trackId: String): Float? = null

    /** 保存歌曲增益 */
    suspend fun saveTrackGain(trackId: String, gainDb: Float) {}

    /** 设置当前歌曲的增益 */
    fun setTrackGain(gainDb: Float, userInitiated: Boolean = false) {}

    /** 校准实时监测状态流 */
    val calibrationStatus: StateFlow<CalibrationStatus>
        get() = MutableStateFlow(CalibrationStatus())

    /** 启动音量校准流程 */
    fun startVolumeCalibration(trackId: String): Boolean = false

    /** 结束音量校准流程 */
    fun finishVolumeCalibration(trackId: String): Float? = null

    /** 取消音量校准流程 */
    fun cancelVolumeCalibration() {}

    /** 读取歌曲校准增益 */
    suspend fun loadTrackCalibratedGain(trackId: String): Float? = null

    /** 保存校准状态 */
    suspend fun saveTrackCalibratedGain(trackId: String, gainDb: Float) {}

    /** 清除校准状态 */
    suspend fun clearTrackCalibratedGain(trackId: String) {}

    /** 读取自动增益（平台自动响度分析） */
    suspend fun loadAutoLoudnessGain(track: Track): Float? = null

    /** 分析并缓存自动增益 */
    suspend fun analyzeAndCacheLoudnessGain(track: Track): Float = 0f

    /** 是否启用自动响度 */
    suspend fun isAutoLoudnessEnabled(): Boolean = true

    /** 设置是否启用自动响度 */
    suspend fun setAutoLoudnessEnabled(enabled: Boolean) {}
}
