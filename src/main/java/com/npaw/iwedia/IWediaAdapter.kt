/*
 * Connects an IAsync_player to the analytics PlayerAdapter, turning player callbacks into
 * analytics events and answering metric queries from the player's open media paths. A listener
 * object is registered at construction. It maps first frame, state changes, end of stream, stalls,
 * seeks and errors onto the base fire* calls. The seek and buffer begin overrides record that a
 * seek or buffer was opened. While repair is enabled, the player's own end callbacks only clear
 * those flags, and position updates close the seek or buffer once the playhead advances at
 * real-time speed, shifting its start time. The preparing chrono, the downloaded byte count and
 * the last reported error are shared state read by fireStart, getTotalBytes and onError. Most
 * track getters try the video path, then the audio path, then the base class.
 */
package com.npaw.iwedia

import android.os.SystemClock

import com.iwedia.iwp.Exception_holder
import com.iwedia.iwp.IAsync_player
import com.iwedia.iwp.IPlayer
import com.iwedia.iwp.IPlayer_listener
import com.iwedia.iwp.IRequest_completion
import com.iwedia.iwp.Player_state
import com.iwedia.iwp.Time
import com.npaw.analytics.utils.Log.analytics
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.core.util.Chrono
import com.npaw.core.util.StringUtil
import com.npaw.shared.core.params.Param
import com.npaw.shared.extensions.Log

import kotlin.math.abs

import org.json.JSONObject

/**
 * The player may be null; every player call uses a safe call, so with no player the getters return
 * base values and seek_async still reports the seek without forwarding it.
 */
open class IWediaAdapter(player: IAsync_player?) : PlayerAdapter<IAsync_player>(player) {

    /**
     * Times the player's preparing phase. Entering preparing restarts it and reaching prepared
     * stops it; fireStart reads both times.
     */
    private val preparingChrono = Chrono()

    /**
     * Half-width of the accepted band around 1.0 for the ratio of playhead advance to elapsed
     * time; the default 0.1 accepts ratios from 0.9 to 1.1.
     */
    var playheadAlignmentTolerance: Float = 0.1f
    /**
     * Largest gap in ms between the end of preparing and the total or join start for fireStart to
     * move those starts back to the start of preparing.
     */
    var preparedToPlayingThresholdMs: Long = 50L
    /**
     * When true, the stall-stop and seek-completed callbacks only clear the flags below, and the
     * open buffer or seek is ended from position updates. When false, those callbacks end them
     * directly and position updates are ignored.
     */
    var repairStallsEnabled: Boolean = true
    /**
     * Window in ms within which onError drops a repeat of the last reported error.
     */
    var duplicateErrorThresholdMs: Long = 60_000L

    /**
     * Set once fireSeekBegin opens a seek, and cleared by on_seek_completed only while repair is
     * enabled. While it is set, position updates never end the seek.
     */
    private var isSeekingFlagFromPlayer: Boolean = false
    /**
     * Same role for buffers: set by fireBufferBegin, cleared by on_stall_stop under repair, and
     * blocks position-based ending while set.
     */
    private var isBufferingFlagFromPlayer: Boolean = false

    /**
     * Position and elapsedRealtime of the previous position callback. Both are null until the
     * first callback seen with repair enabled, so that first callback skips the alignment check.
     */
    private var previousPosition: Long? = null
    private var previousPositionTimestamp: Long? = null
    /**
     * Alignment from the previous update. It is kept only while an unreported seek or buffer stays
     * open and is 0 otherwise; a value below the band lengthens the correction of the start time.
     */
    private var previousPlayheadAlignment: Float = 0f

    /**
     * Sum of manifest and segment sizes reported by the player; getTotalBytes returns it and
     * fireStop zeroes it.
     */
    private var downloadedBytes: Long = 0L

    /**
     * Message, or the callback name when there is none, and time of the last error actually
     * reported. Suppressed repeats change neither, so the window counts from the last report.
     */
    private var lastErrorMessage: String? = null
    private var lastErrorTimestamp: Long = 0L

    /**
     * Each event callback runs the matching analytics call; the remaining callbacks only log.
     */
    private val mListener = object : IPlayer_listener() {
        override fun on_first_frame_rendered(data: Callback_data) {
            Log.analytics.debug("[IWediaAdapter | $adapterId]: First frame rendered")
            // Start then join are fired on the first frame; the fireStart override may then
            // backdate both to when preparing began.
            fireStart()
            fireJoin()
        }

        override fun on_end_of_stream(data: Callback_data) {
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: End of stream reached")
            // fireStop also clears downloadedBytes through reset.
            fireStop()
        }

        override fun on_state_changed(data: State_changed_data) {
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: State changed: ${data.old_state} -> ${data.new_state}")
            data.let {
                // A report whose old and new states match is ignored.
                if (it.new_state != it.old_state) {
                    // Any move into paused fires pause, but resume fires only for paused to
                    // playing; a move from another state into playing only reaches fireStart.
                    if (it.new_state == Player_state.paused) {
                        firePause()
                    } else if (it.new_state == Player_state.playing && it.old_state == Player_state.paused) {
                        fireResume()
                    }

                    if (it.new_state == Player_state.preparing) {
                        preparingChrono.reset()
                        preparingChrono.start()
                    } else if (it.new_state == Player_state.prepared) {
                        preparingChrono.stop()
                    } else if (it.new_state == Player_state.playing) {
                        fireStart()
                    }
                }
            }
        }

        override fun on_error(data: Error_data) {
            Log.analytics.debug("[IWediaAdapter | $adapterId]: Playback error occurred: ${data.player}")
            // The callback name becomes the error code in onError; this error and the manifest
            // parse and update errors are reported as fatal.
            onError(data, "on_error")
        }

        override fun on_renderer_state_changed(data: Renderer_state_data) {
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: on_renderer_state_changed() old_state=${data.old_state}, new_state=${data.new_state}, renderer_type=${data.renderer_type}")
        }

        override fun on_live_edge_cross_detected(data: Live_edge_data) {
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: on_live_edge_cross_detected() direction=${data.direction}")
        }

        override fun on_instant_seek_buffer_full(id: Int) {
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: on_instant_seek_buffer_full(), id=$id")
        }

        override fun on_buffer_empty(id: Int) {
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: on_buffer_empty(), id=$id")
        }

        override fun on_manifest_load_error(data: Error_data) {
            Log.analytics.debug("[IWediaAdapter | $adapterId]: on_manifest_load_error() track_id=${data.track_id}, exception=${data.exception}, cause: ${data.exception.takeIf { it.has_exception() }?.get()?.cause}")
            // Manifest load failure is the one error path reported as non-fatal.
            onError(data, "on_manifest_load_error", isFatal = false)
        }

        override fun on_manifest_parse_error(data: Error_data) {
            Log.analytics.debug("[IWediaAdapter | $adapterId]: on_manifest_parse_error() track_id=${data.track_id}, exception=${data.exception}")
            onError(data, "on_manifest_parse_error")
        }

        override fun on_manifest_update_error(data: Error_data) {
            Log.analytics.debug("[IWediaAdapter | $adapterId]: on_manifest_update_error() track_id=${data.track_id}, exception=${data.exception}")
            onError(data, "on_manifest_update_error")
        }

        override fun on_manifest_downloaded(data: Downloaded_data) {
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: on_manifest_downloaded() uri=${data.uri}, size=${data.size}, ip_addr=${data.ip_addr}")
            // Manifest and segment sizes both add to the byte total; the first-video-segment
            // callback does not add anything.
            downloadedBytes += data.size
        }

        override fun on_segment_downloaded(data: Downloaded_data) {
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: on_segment_downloaded() uri=${data.uri}, size=${data.size}, ip_addr=${data.ip_addr}")
            downloadedBytes += data.size
        }

        override fun on_first_video_segment_downloaded(data: Downloaded_data) {
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: on_first_video_segment_downloaded() uri=${data.uri}, size=${data.size}, ip_addr=${data.ip_addr}")
        }

        override fun on_output_format_changed(data: Format_changed_data) {
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: on_output_format_changed() media_path_id=${data.media_path_id}, media_format=${data.media_format}")
        }

        override fun on_greater_duration(data: Callback_data) {
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: on_greater_duration()")
        }

        override fun on_seek_to_position(time_position: Long) {
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: on_seek_to_position(), time_position=$time_position")
        }

        override fun on_playback_speed_changed(playback_speed: Float) {
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: on_playback_speed_changed(), playback_speed=$playback_speed")
        }

        override fun on_new_period(data: Callback_data) {
            Log.analytics.debug("[IWediaAdapter | $adapterId]: on_new_period()")
        }

        override fun on_period_finished(data: Callback_data) {
            Log.analytics.debug("[IWediaAdapter | $adapterId]: on_period_finished()")
        }

        override fun on_stream_encrypted(is_encrypted: Boolean) {
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: on_stream_encrypted(), is_encrypted=$is_encrypted")
        }

        override fun on_passthrough_mode(is_passthrough_mode: Boolean) {
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: on_passthrough_mode(), is_passthrough_mode=$is_passthrough_mode")
        }

        override fun on_subtitle_enabled() {
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: on_subtitle_enabled()")
        }

        override fun on_subtitle_disabled() {
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: on_subtitle_disabled()")
        }

        override fun on_behind_timestamp_range() {
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: on_behind_timestamp_range()")
        }

        override fun on_stall_start(data: Stall_start_data) {
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: Playback stall started due to: ${data.reason}")
            // The stall reason is only logged and not passed on.
            fireBufferBegin()
        }

        override fun on_stall_stop(data: Callback_data) {
            Log.analytics.debug("[IWediaAdapter | $adapterId]: Playback stall ended")
            // With repair on, only the flag is cleared. The buffer stays open until a later
            // position update shows normal playback, so its reported end follows the playhead
            // rather than this callback.
            if (repairStallsEnabled) {
                isBufferingFlagFromPlayer = false
            } else {
                fireBufferEnd()
            }
        }

        override fun on_seek_completed(data: Callback_data) {
            Log.analytics.debug("[IWediaAdapter | $adapterId]: on_seek_completed()")
            // Same split as for stalls: under repair the seek is ended later by
            // on_current_position_changed.
            if (repairStallsEnabled) {
                isSeekingFlagFromPlayer = false
            } else {
                fireSeekEnd()
            }
        }

        override fun on_current_position_changed(currentPositionData: Current_position_data) {
            // Ends seeks/buffers the player did not report itself once the playhead
            // advances again at the expected rate, correcting their start time.
            val currentPosition = currentPositionData.current_position.milliseconds()
            // Wall-clock side of the alignment ratio. elapsedRealtime is monotonic, so the time
            // difference between updates is never negative.
            val currentTimestamp = SystemClock.elapsedRealtime()
            Log.analytics.verbose("[IWediaAdapter | $adapterId]: on_current_position_changed() current_position=$currentPosition ms - playback_speed:${player?.playback_speed()} - repairStallsEnabled: $repairStallsEnabled")
            // Returning here also skips storing the position and time at the end of this method.
            if (!repairStallsEnabled) {
                return
            }
            if (flagsState.isSeeking() || flagsState.isBuffering()) {
                // A seek or buffer the player has already finished is ended at once, with no start
                // correction.
                if (flagsState.isPaused()) {
                    if (flagsState.isSeeking()) {
                        if (!isSeekingFlagFromPlayer) {
                            Log.analytics.verbose("[IWediaAdapter | $adapterId] Player is paused, seek cannot be repaired.")
                            fireSeekEnd()
                        }
                    }
                    if (flagsState.isBuffering()) {
                        if (!isBufferingFlagFromPlayer) {
                            Log.analytics.verbose("[IWediaAdapter | $adapterId] Player is paused, buffer cannot be repaired.")
                            fireBufferEnd()
                        }
                    }
                } else {
                    // Local copies let the null checks smart-cast the mutable properties.
                    val previousPosition = previousPosition
                    val previousPositionTimestamp = previousPositionTimestamp
                    if (previousPosition != null && previousPositionTimestamp != null) {
                        val playbackSpeed = player?.playback_speed() ?: 1f
                        val positionChange = currentPosition - previousPosition
                        val timestampChange = (currentTimestamp - previousPositionTimestamp)
                        // Playhead advance per elapsed ms, divided by speed and computed in Float.
                        // For example, 2000 ms of advance over 1000 ms at speed 2 gives 1.0. If no
                        // time passed, the division yields infinity or NaN, which lies outside the
                        // band.
                        val playheadAlignment =
                            abs(positionChange / playbackSpeed / timestampChange)
                        // Only when the playhead moves at about real-time speed is a seek or
                        // buffer with a cleared player flag ended here. Otherwise it stays open
                        // and only the alignment is carried forward.
                        if (playheadAlignment in (1 - playheadAlignmentTolerance)..(1 + playheadAlignmentTolerance)) {
                            if (flagsState.isSeeking()) {
                                if (!isSeekingFlagFromPlayer) {
                                    // Duration before correction, kept only for the log.
                                    val seekDuration = seekDuration
                                    val previousSeekStartTime = chronos.seek.startTime
                                    // If the previous update was itself below the band, part of
                                    // that earlier interval is also added to the shift. For
                                    // example, a previous alignment of 0.5 with 1000 ms elapsed
                                    // gives a delta of 500.
                                    val deltaTimestamp = if (previousPlayheadAlignment < 1 - playheadAlignmentTolerance) {
                                        (timestampChange * previousPlayheadAlignment).toLong()
                                    } else {
                                        0L
                                    }
                                    // The start is moved later by the elapsed interval plus delta,
                                    // shortening the reported seek. For example, start 10000 with
                                    // 1000 ms elapsed and delta 500 gives 11500.
                                    var correctedSeekStartTime = previousSeekStartTime?.plus(timestampChange + deltaTimestamp)
                                    // The shifted start is applied only if it is still before now;
                                    // otherwise the original start is kept and the log shows null.
                                    if (correctedSeekStartTime != null && (correctedSeekStartTime < currentTimestamp)) {
                                        chronos.seek.startTime = correctedSeekStartTime
                                    } else {
                                        correctedSeekStartTime = null
                                    }
                                    // The seek is ended after its start time is rewritten, so the
                                    // duration read next reflects the correction.
                                    fireSeekEnd()
                                    val correctedSeekDuration = this@IWediaAdapter.seekDuration
                                    Log.analytics.verbose(
                                        "[IWediaAdapter | $adapterId] playheadAlignment: $playheadAlignment " +
                                                "| Repairing seek... " +
                                                "seek-begin time: $previousSeekStartTime " +
                                                "duration: $seekDuration " +
                                                "delta: $deltaTimestamp " +
                                                "| repaired seek-begin time: $correctedSeekStartTime " +
                                                "duration: $correctedSeekDuration " +
                                                "delta: $deltaTimestamp."
                                    )
                                }
                            }
                            // Buffers go through the same steps as seeks, using the buffer chrono
                            // and flag; both can end in one update.
                            if (flagsState.isBuffering()) {
                                if (!isBufferingFlagFromPlayer) {
                                    val bufferDuration = bufferDuration
                                    val previousBufferStartTime = chronos.buffer.startTime
                                    val deltaTimestamp = if (previousPlayheadAlignment < 1 - playheadAlignmentTolerance) {
                                        (timestampChange * previousPlayheadAlignment).toLong()
                                    } else {
                                        0L
                                    }
                                    var correctedBufferStartTime = previousBufferStartTime?.plus(timestampChange + deltaTimestamp)
                                    if (correctedBufferStartTime != null && (correctedBufferStartTime < currentTimestamp)) {
                                        chronos.buffer.startTime = correctedBufferStartTime
                                    } else {
                                        correctedBufferStartTime = null
                                    }
                                    fireBufferEnd()
                                    val correctedBufferDuration = this@IWediaAdapter.bufferDuration
                                    Log.analytics.verbose(
                                        "[IWediaAdapter | $adapterId] playheadAlignment: $playheadAlignment " +
                                                "| Repairing buffer... " +
                                                "buffer-begin time: $previousBufferStartTime " +
                                                "duration: $bufferDuration " +
                                                "delta: $deltaTimestamp " +
                                                "| repaired buffer-begin time: $correctedBufferStartTime " +
                                                "duration: $correctedBufferDuration " +
                                                "delta: $deltaTimestamp."
                                    )
                                }
                            }
                        }
                        // Checked after the endings above: if a seek or buffer without its player
                        // flag is still open, this alignment feeds the next delta; otherwise it
                        // resets to 0.
                        if ((flagsState.isBuffering() && !isBufferingFlagFromPlayer) ||
                            (flagsState.isSeeking() && !isSeekingFlagFromPlayer)
                        ) {
                            previousPlayheadAlignment = playheadAlignment
                        } else {
                            previousPlayheadAlignment = 0f
                        }
                    }
                }
            }
            // Stored on every update while repair is enabled, even when nothing is open, so the
            // next ratio always spans a single callback interval.
            this@IWediaAdapter.previousPosition = currentPosition
            this@IWediaAdapter.previousPositionTimestamp = currentTimestamp
        }
    }

    /**
     * Listeners are attached as soon as the adapter is built.
     */
    init {
        registerListeners()
    }

    /**
     * The seek is opened, and its flag set, before the player is asked to move; the overload with
     * a completion callback does the same.
     */
    fun seek_async(time: Time?) {
        fireSeekBegin()
        player?.seek_async(time)
    }

    fun seek_async(time: Time, callback: IRequest_completion) {
        fireSeekBegin()
        player?.seek_async(time, callback)
    }

    /**
     * After the base start, the total and join starts are moved back to the start of preparing
     * when they fall within the threshold after its end. For example, preparing stopped at 5000
     * and total started at 5030; 30 < 50, so total now starts at the preparing start. A start
     * before the preparing stop gives a negative gap and is also moved. A missing stop time counts
     * as 0, so large start times stay unchanged.
     */
    override fun fireStart(params: MutableMap<String, String>?) {
        super.fireStart(params)
        val stopTimePreparing = preparingChrono.stopTime ?: 0L
        if (chronos.total.startTime != null) {
            if (chronos.total.startTime!! - stopTimePreparing < preparedToPlayingThresholdMs) {
                chronos.total.startTime = preparingChrono.startTime
            }
        }
        if (chronos.join.startTime != null) {
            if (chronos.join.startTime!! - stopTimePreparing < preparedToPlayingThresholdMs) {
                chronos.join.startTime = preparingChrono.startTime
            }
        }
    }

    /**
     * The flag is set only if the base call left the seeking flag on.
     */
    override fun fireSeekBegin(convertFromBuffer: Boolean?, params: MutableMap<String, String>?) {
        super.fireSeekBegin(convertFromBuffer, params)
        if (flagsState.isSeeking()) {
            isSeekingFlagFromPlayer = true
        }
    }

    /**
     * The flag is set only if the base call left the buffering flag on.
     */
    override fun fireBufferBegin(convertFromSeek: Boolean?, params: MutableMap<String, String>?) {
        super.fireBufferBegin(convertFromSeek, params)
        if (flagsState.isBuffering()) {
            isBufferingFlagFromPlayer = true
        }
    }

    /**
     * The byte count is cleared after the stop is reported.
     */
    override fun fireStop(params: MutableMap<String, String>?) {
        super.fireStop(params)
        reset()
    }

    /**
     * Builds code, message and metadata from the exception in errorData, then drops the error if
     * it repeats the last reported message within duplicateErrorThresholdMs. With 60000 ms, "X" at
     * 1000 is reported, again at 30000 is dropped, and again at 70000 is reported with the
     * threshold in its metadata.
     */
    open fun onError(errorData: IPlayer_listener.Error_data?, errorString: String, isFatal: Boolean = true) {
        val errorCode = errorString
        var errorMessage: String? = null
        var errorMetadata: String? = null
        val currentTime = SystemClock.elapsedRealtime()

        val exceptionWrapper: Exception_holder? = errorData?.exception
        if (exceptionWrapper != null && exceptionWrapper.has_exception()) {
            val metadata = JSONObject()
            // org.json stores no key for a null value, so a missing cause message can leave the
            // metadata empty; errorMetadata then stays null.
            metadata.put("error.cause", exceptionWrapper.get()?.cause?.message)
            errorMessage = exceptionWrapper.get()?.message

            // A repeat of the last message is marked even outside the window, so a reported repeat
            // carries the threshold in its metadata.
            if ((errorMessage ?: errorCode) == lastErrorMessage) {
                metadata.put("error.duplicateErrorThresholdMs", duplicateErrorThresholdMs)
            }

            if (metadata.length() > 0) {
                errorMetadata = metadata.toString()
            }
        }

        // Without an exception message the callback name is compared, so message-less repeats of
        // one callback are also suppressed.
        val messageToCompare = errorMessage ?: errorCode
        val isDuplicateError = messageToCompare == lastErrorMessage &&
                (currentTime - lastErrorTimestamp) < duplicateErrorThresholdMs

        if (isDuplicateError) {
            Log.analytics.debug("[IWediaAdapter | $adapterId] Duplicate error suppressed: $messageToCompare (${duplicateErrorThresholdMs} ms threshold)")
            return
        }

        if (isFatal) {
            fireFatalError(errorCode, errorMessage, errorMetadata)
        } else {
            fireError(errorCode, errorMessage, errorMetadata)
        }

        // Updated only after an error is reported.
        lastErrorMessage = errorMessage ?: errorCode
        lastErrorTimestamp = currentTime
    }

    /**
     * A missing player or media source counts as not live.
     */
    override fun isLive(): Boolean {
        val src = player?.get_media_source()
        return src?.is_live() ?: false
    }

    override fun registerListeners() {
        // Base registration runs first here, and unregisterListeners undoes the two steps in
        // reverse order.
        super.registerListeners()
        player?.register_listener(mListener, -1)
    }

    override fun unregisterListeners() {
        player?.unregister_listener(mListener)
        super.unregisterListeners()
    }

    private fun reset() {
        downloadedBytes = 0L
    }

    /**
     * First open media path whose media type text equals "video", ignoring case; null when there
     * is no player or no match.
     */
    private fun getCurrentVideoTrack(): IPlayer.Path_info? {
        val list = player?.get_open_media_paths() ?: return null
        return list.firstOrNull { pathInfo ->
            (pathInfo.track_meta?.get_media_format()?.get_media_type()?.toString()
                ?.equals("video", ignoreCase = true) == true)
        }
    }

    /**
     * Same lookup as the video track, matching "audio".
     */
    private fun getCurrentAudioTrack(): IPlayer.Path_info? {
        val list = player?.get_open_media_paths() ?: return null
        return list.firstOrNull { pathInfo ->
            (pathInfo.track_meta?.get_media_format()?.get_media_type()?.toString()
                ?.equals("audio", ignoreCase = true) == true)
        }
    }

    /**
     * Returns the counted bytes once any manifest or segment was downloaded; zero defers to the
     * base value.
     */
    override fun getTotalBytes(): Long? {
        return if (downloadedBytes > 0L) downloadedBytes else super.getTotalBytes()
    }

    /**
     * Track bandwidth, video first then audio. An absent or zero bandwidth falls through to the
     * next source and finally to the base value.
     */
    override fun getThroughput(): Long? {
        getCurrentVideoTrack()?.let {
            val tm = it.track_meta
            val bitrateBps = tm?.get_media_format()?.bandwidth?.let { opt -> opt.value_or(0).toLong() }
            if (bitrateBps != null && bitrateBps > 0L) return bitrateBps
        }
        getCurrentAudioTrack()?.let {
            val tm = it.track_meta
            val bitrateBps = tm?.get_media_format()?.bandwidth?.let { opt -> opt.value_or(0).toLong() }
            if (bitrateBps != null && bitrateBps > 0L) return bitrateBps
        }
        return super.getThroughput()
    }

    /**
     * Audio track language first, then video. An empty or missing language counts as absent, and
     * with neither found the value is null.
     */
    @get:Param(key = "contentLanguage", priority = 9)
    val language: String?
        get() {
            getCurrentAudioTrack()?.let {
                val tm = it.track_meta
                val lang = tm?.get_media_format()?.language?.let { opt -> opt.value_or("") }
                if (!lang.isNullOrEmpty()) return lang
            }
            getCurrentVideoTrack()?.let {
                val tm = it.track_meta
                val lang = tm?.get_media_format()?.language?.let { opt -> opt.value_or("") }
                if (!lang.isNullOrEmpty()) return lang
            }
            return null
        }

    /**
     * Only live streams report the player's live offset, in seconds; without an offset, the base
     * value is used.
     */
    override fun getLatency(): Double? {
        if (isLive()) {
            val opt = player?.get_live_offset()
            if (opt?.has_value() == true) {
                return opt.value().seconds()
            }
        }
        return super.getLatency()
    }

    /**
     * The manifest URI of the current media source, or the base value when there is none.
     */
    override fun getResource(): String? {
        val src = player?.get_media_source()
        val uri = src?.get_manifest_uri()
        return uri ?: super.getResource()
    }

    /**
     * Video frame rate, then audio; zero counts as missing.
     */
    override fun getFramesPerSecond(): Double? {
        getCurrentVideoTrack()?.let {
            val tm = it.track_meta
            val fps = tm?.get_media_format()?.get_frame_rate()
            if (fps != null && fps != 0f) return fps.toDouble()
        }
        getCurrentAudioTrack()?.let {
            val tm = it.track_meta
            val fps = tm?.get_media_format()?.get_frame_rate()
            if (fps != null && fps != 0f) return fps.toDouble()
        }
        return super.getFramesPerSecond()
    }

    override fun getAudioCodec(): String? {
        getCurrentAudioTrack()?.let {
            val tm = it.track_meta
            val codecStr = tm?.get_media_format()?.codecs?.let { opt -> opt.value_or("") }
            if (!codecStr.isNullOrEmpty()) return codecStr
        }
        return super.getAudioCodec()
    }

    override fun getVideoCodec(): String? {
        getCurrentVideoTrack()?.let {
            val tm = it.track_meta
            val codecStr = tm?.get_media_format()?.codecs?.let { opt -> opt.value_or("") }
            if (!codecStr.isNullOrEmpty()) return codecStr
        }
        return super.getVideoCodec()
    }

    /**
     * Height and width stay 0 when the video track lacks them, and a null bitrate is passed as
     * 0.0.
     */
    override fun getRendition(): String? {
        var height = 0L
        var width = 0L
        val bitrate = getBitrate()

        getCurrentVideoTrack()?.let {
            val tm = it.track_meta
            val video = tm?.get_media_format()?.video
            val h = video?.height?.let { opt -> opt.value_or(0).toLong() }
            val w = video?.width?.let { opt -> opt.value_or(0).toLong() }
            if (h != null && h > 0) height = h
            if (w != null && w > 0) width = w
        }
        return StringUtil.rendition(height, width, bitrate?.toDouble() ?: 0.0)
    }

    override fun getBitrate(): Long? {
        return null
    }

    override fun getPlayerName(): String? {
        return player?.get_analytics_manager()?.get_player_name()
    }

    /**
     * Dropped frames come from the stats of the video path, or of the audio path when no video
     * path is open.
     */
    override fun getDroppedFrames(): Int? {
        val ps = (getCurrentVideoTrack() ?: getCurrentAudioTrack())?.stats
        return ps?.num_frames_dropped?.toInt() ?: super.getDroppedFrames()
    }

    /**
     * Only non-live content reports the player duration in seconds; live content uses the base
     * value.
     */
    override fun getDuration(): Double? {
        if (!isLive()) {
            player?.get_duration()?.seconds()?.let { return it }
        }
        return super.getDuration()
    }

    /**
     * Only non-live content reports the player position; a negative time is clamped, so -0.5 s
     * reports 0.0.
     */
    override fun getPlayhead(): Double? {
        if (!isLive()) {
            player?.get_current_playback_time()?.first?.let {
                val s = it.seconds()
                return if (s > 0) s else 0.0
            }
        }
        return super.getPlayhead()
    }

    /**
     * The player's speed as a Double, or the base value with no player.
     */
    override fun getPlayRate(): Double? {
        return player?.playback_speed()?.toDouble() ?: super.getPlayRate()
    }

    /**
     * For example, name P with version V gives "P-V", and name P with no version gives "P".
     */
    override fun getPlayerVersion(): String? {
        // The "-version" suffix is added only when the player reports a version. With no player
        // name, the base value is given.
        return getPlayerName()?.let { name -> "$name${player?.get_analytics_manager()?.get_player_version()?.let { "-$it" } ?: ""}" } ?: super.getPlayerVersion()
    }

    override fun getAdapterVersion(): String {
        return "7.3.9"
    }

}
