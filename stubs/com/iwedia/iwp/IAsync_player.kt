// Stand-in for the player SDK (com.iwedia.iwp), which no registry serves: not the real player.
// It holds what it reports, keeps its listeners, and whoever plays the player's part (the
// example, a test) hands the callbacks to those listeners, as the player would.
package com.iwedia.iwp

/**
 * Keeps player values in plain mutable fields and wraps nullable ones in Optional, whose value()
 * throws when empty, as Exception_holder.get() does. Listeners go in a linked map, so registering
 * one again changes its priority but keeps its place. Both seek_async overloads only store the
 * time: the single-argument one skips null, and the other ignores its callback.
 */
class Time(private val ms: Long) {
    fun milliseconds(): Long = ms
    fun seconds(): Double = ms / 1000.0
}

enum class Player_state { idle, preparing, prepared, playing, paused }

class Exception_holder(private val exception: Throwable?) {
    fun has_exception(): Boolean = exception != null
    fun get(): Throwable = exception ?: throw IllegalStateException("No exception held")
}

interface IRequest_completion

class Optional<T>(private val value: T?) {
    fun has_value(): Boolean = value != null
    fun value(): T = value ?: throw NoSuchElementException("Optional has no value")
    fun value_or(default: T): T = value ?: default
}

interface IPlayer {
    enum class Media_type { audio, video }

    class Video_format(height: Int?, width: Int?) {
        val height = Optional(height)
        val width = Optional(width)
    }

    class Media_format(
        private val media_type: Media_type,
        bandwidth: Int? = null,
        language: String? = null,
        codecs: String? = null,
        private val frame_rate: Float = 0f,
        val video: Video_format? = null,
    ) {
        val bandwidth = Optional(bandwidth)
        val language = Optional(language)
        val codecs = Optional(codecs)
        fun get_media_type(): Media_type = media_type
        fun get_frame_rate(): Float = frame_rate
    }

    class Track_meta(private val media_format: Media_format) {
        fun get_media_format(): Media_format = media_format
    }

    class Path_stats(val num_frames_dropped: Long)

    class Path_info(val track_meta: Track_meta?, val stats: Path_stats? = null)
}

class Media_source(private val manifest_uri: String?, private val live: Boolean) {
    fun is_live(): Boolean = live
    fun get_manifest_uri(): String? = manifest_uri
}

class Analytics_manager(private val player_name: String?, private val player_version: String?) {
    fun get_player_name(): String? = player_name
    fun get_player_version(): String? = player_version
}

class IAsync_player(
    var media_source: Media_source,
    var open_media_paths: List<IPlayer.Path_info> = emptyList(),
    var duration: Time = Time(0),
    var current_playback_time: Time = Time(0),
    var speed: Float = 1f,
    var live_offset: Time? = null,
    var analytics_manager: Analytics_manager? = null,
) {
    /** The registered listeners with their priorities, in the order they were registered. */
    val listeners = linkedMapOf<IPlayer_listener, Int>()

    fun register_listener(listener: IPlayer_listener, priority: Int) {
        listeners[listener] = priority
    }

    fun unregister_listener(listener: IPlayer_listener) {
        listeners.remove(listener)
    }

    fun get_media_source(): Media_source = media_source
    fun get_open_media_paths(): List<IPlayer.Path_info> = open_media_paths
    fun get_duration(): Time = duration
    /** The playback time, and whether playback has got past its start. */
    fun get_current_playback_time(): Pair<Time, Boolean> = Pair(current_playback_time, current_playback_time.milliseconds() > 0)
    fun playback_speed(): Float = speed
    fun get_live_offset(): Optional<Time> = Optional(live_offset)
    fun get_analytics_manager(): Analytics_manager? = analytics_manager

    fun seek_async(time: Time?) {
        if (time != null) current_playback_time = time
    }

    fun seek_async(time: Time, callback: IRequest_completion) {
        seek_async(time)
    }
}
