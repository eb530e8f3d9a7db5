// Stand-in for the analytics SDK's PlayerAdapter (com.npaw), the host that loads the adapter: not
// the real SDK. It keeps the view rules that the adapter relies on, and hands each event that it
// accepts on as one android.util.Log line under the tag EVENTS: the event's name and its figures.
package com.npaw.analytics.video.player

import android.util.Log
import com.npaw.core.util.Chrono
import java.util.UUID

open class PlayerAdapter<T>(val player: T?) {

    class FlagsState {
        var started = false
        var joined = false
        var paused = false
        var seeking = false
        var buffering = false

        fun isStarted() = started
        fun isJoined() = joined
        fun isPaused() = paused
        fun isSeeking() = seeking
        fun isBuffering() = buffering
    }

    class Chronos {
        val total = Chrono()
        val join = Chrono()
        val seek = Chrono()
        val buffer = Chrono()
    }

    val adapterId: String = UUID.randomUUID().toString()
    val flagsState = FlagsState()
    val chronos = Chronos()

    /** The current or last seek's time in ms. */
    val seekDuration: Long
        get() = chronos.seek.getDeltaTime()

    /** The current or last buffer's time in ms. */
    val bufferDuration: Long
        get() = chronos.buffer.getDeltaTime()

    open fun registerListeners() {}

    open fun unregisterListeners() {}

    /** Opens a view once: the total and join chronos start. */
    open fun fireStart(params: MutableMap<String, String>? = null) {
        if (flagsState.started) return
        flagsState.started = true
        chronos.total.start()
        chronos.join.start()
        event("start")
    }

    open fun fireJoin(params: MutableMap<String, String>? = null) {
        if (!flagsState.started || flagsState.joined) return
        flagsState.joined = true
        event("join", "duration=${chronos.join.stop()}")
    }

    open fun firePause(params: MutableMap<String, String>? = null) {
        if (!flagsState.joined || flagsState.paused) return
        flagsState.paused = true
        event("pause")
    }

    open fun fireResume(params: MutableMap<String, String>? = null) {
        if (!flagsState.paused) return
        flagsState.paused = false
        event("resume")
    }

    open fun fireSeekBegin(convertFromBuffer: Boolean? = null, params: MutableMap<String, String>? = null) {
        if (!flagsState.joined || flagsState.seeking || flagsState.buffering) return
        flagsState.seeking = true
        chronos.seek.start()
        event("seekBegin")
    }

    open fun fireSeekEnd(params: MutableMap<String, String>? = null) {
        if (!flagsState.seeking) return
        flagsState.seeking = false
        event("seekEnd", "duration=${chronos.seek.stop()}")
    }

    open fun fireBufferBegin(convertFromSeek: Boolean? = null, params: MutableMap<String, String>? = null) {
        if (!flagsState.joined || flagsState.seeking || flagsState.buffering) return
        flagsState.buffering = true
        chronos.buffer.start()
        event("bufferBegin")
    }

    open fun fireBufferEnd(params: MutableMap<String, String>? = null) {
        if (!flagsState.buffering) return
        flagsState.buffering = false
        event("bufferEnd", "duration=${chronos.buffer.stop()}")
    }

    /** Ends a started view and clears its flags and chronos. */
    open fun fireStop(params: MutableMap<String, String>? = null) {
        if (!flagsState.started) return
        event("stop")
        with(flagsState) { started = false; joined = false; paused = false; seeking = false; buffering = false }
        with(chronos) { listOf(total, join, seek, buffer).forEach { it.reset() } }
    }

    open fun fireError(code: String?, message: String?, metadata: String?) {
        event("error", "code=$code message=$message metadata=$metadata")
    }

    open fun fireFatalError(code: String?, message: String?, metadata: String?) {
        event("fatalError", "code=$code message=$message metadata=$metadata")
    }

    open fun isLive(): Boolean = false
    open fun getTotalBytes(): Long? = null
    open fun getThroughput(): Long? = null
    open fun getLatency(): Double? = null
    open fun getResource(): String? = null
    open fun getFramesPerSecond(): Double? = null
    open fun getAudioCodec(): String? = null
    open fun getVideoCodec(): String? = null
    open fun getRendition(): String? = null
    open fun getBitrate(): Long? = null
    open fun getPlayerName(): String? = null
    open fun getDroppedFrames(): Int? = null
    open fun getDuration(): Double? = null
    open fun getPlayhead(): Double? = null
    open fun getPlayRate(): Double? = null
    open fun getPlayerVersion(): String? = null
    open fun getAdapterVersion(): String? = null

    private fun event(name: String, figures: String = "") {
        Log.i(EVENTS, "$name $figures".trim())
    }

    companion object {
        /** The log tag under which accepted events are handed on. */
        const val EVENTS = "AnalyticsEvents"
    }
}
