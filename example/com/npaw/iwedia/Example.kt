// The example: it plays the analytics SDK's part (the host, stubs/com/npaw) and is how the program
// is started: mvn -B -Pexample test. It creates IWediaAdapter on the stand-in player
// (stubs/com/iwedia/iwp), plays one view through the listeners that the adapter registered, as the
// player would, and prints what the host reads: the adapter's getters and parameters before the
// end of stream, then every event that the SDK accepted with its figures.
// It runs under Robolectric, where SystemClock.sleep moves the clock at once.
package com.npaw.iwedia

import android.os.SystemClock
import com.iwedia.iwp.Analytics_manager
import com.iwedia.iwp.Exception_holder
import com.iwedia.iwp.IAsync_player
import com.iwedia.iwp.IPlayer
import com.iwedia.iwp.IPlayer_listener
import com.iwedia.iwp.IPlayer_listener.Callback_data
import com.iwedia.iwp.IPlayer_listener.Current_position_data
import com.iwedia.iwp.IPlayer_listener.Downloaded_data
import com.iwedia.iwp.IPlayer_listener.Error_data
import com.iwedia.iwp.IPlayer_listener.Stall_start_data
import com.iwedia.iwp.IPlayer_listener.State_changed_data
import com.iwedia.iwp.Media_source
import com.iwedia.iwp.Player_state
import com.iwedia.iwp.Time
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.shared.core.params.Param
import java.io.IOException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Robolectric gives SystemClock and android.util.Log on the JVM, and ShadowLog keeps the Log lines
 * that are printed at the end.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun playOneView() {
        // Video_format takes height first; the named arguments keep 720 as the height, so the
        // rendition reads 1280x720.
        val video = IPlayer.Path_info(
            IPlayer.Track_meta(
                IPlayer.Media_format(
                    IPlayer.Media_type.video, bandwidth = 2_500_000, codecs = "avc1.64001f",
                    frame_rate = 25f, video = IPlayer.Video_format(height = 720, width = 1280),
                )
            ),
            IPlayer.Path_stats(num_frames_dropped = 3),
        )
        // No Path_stats here, so any dropped-frame figure comes only from the video path; the test
        // readsTrackInfo expects the content language from the audio track, en here.
        val audio = IPlayer.Path_info(
            IPlayer.Track_meta(
                IPlayer.Media_format(IPlayer.Media_type.audio, bandwidth = 128_000, language = "en", codecs = "mp4a.40.2")
            )
        )
        // Not live, so the duration is reported in seconds, 5400.0 from 5_400_000 ms, and the host
        // gets a playhead.
        val player = IAsync_player(
            Media_source("https://media.example.com/movie/manifest.mpd", live = false),
            open_media_paths = listOf(video, audio),
            duration = Time(5_400_000),
            analytics_manager = Analytics_manager("IWP", "4.2.0"),
        )
        // Building the adapter registers its listener on the player (priority -1 in
        // attachesItsListenerAndDetachesIt), which is how every player { } call below reaches it.
        val adapter = IWediaAdapter(player)

        // The player's part: each callback goes to every registered listener.
        fun player(callback: IPlayer_listener.() -> Unit) = player.listeners.keys.toList().forEach(callback)
        fun state(from: Player_state, to: Player_state) = player { on_state_changed(State_changed_data(from, to)) }
        // Sleeps first, so each sample arrives afterMs after the step before it; the adapter
        // weighs the position progress against that elapsed time.
        fun playTo(position: Long, afterMs: Long) {
            SystemClock.sleep(afterMs)
            // Set before the callback, so getPlayhead reads the same position the callback
            // reports.
            player.current_playback_time = Time(position)
            player { on_current_position_changed(Current_position_data(Time(position))) }
        }

        state(Player_state.idle, Player_state.preparing)
        SystemClock.sleep(1_500)
        state(Player_state.preparing, Player_state.prepared)
        SystemClock.sleep(20)
        // As in playingStartsTheViewAndFirstFrameJoinsItFromPreparing, prepared is followed by
        // playing after 20 ms; that test expects the join to count from preparing when the gap is
        // this short.
        state(Player_state.prepared, Player_state.playing)
        SystemClock.sleep(300)
        player { on_first_frame_rendered(Callback_data()) }
        // 4_096 + 1_048_576 + 65_536 = 1_118_208 bytes for getTotalBytes to report.
        player { on_manifest_downloaded(Downloaded_data("https://media.example.com/movie/manifest.mpd", 4_096)) }
        player { on_segment_downloaded(Downloaded_data("https://media.example.com/movie/video-1.m4s", 1_048_576)) }
        player { on_segment_downloaded(Downloaded_data("https://media.example.com/movie/audio-1.m4s", 65_536)) }
        playTo(1_000, afterMs = 1_000)

        // Goes through the adapter, not the player: the test expects seekBegin logged and the
        // player already moved to the target when the call returns.
        adapter.seek_async(Time(60_000))
        SystemClock.sleep(400)
        // With repair on, as here, completion alone leaves the seek open; the full-rate samples
        // after it end it, and the test with the same steps expects seekEnd duration=900.
        player { on_seek_completed(Callback_data()) }
        playTo(60_500, afterMs = 500)
        playTo(61_000, afterMs = 500)

        // With repair on, on_stall_stop does not close the buffer; the position samples after it
        // are what the adapter can end it on.
        player { on_stall_start(Stall_start_data("buffer underrun")) }
        SystemClock.sleep(800)
        player { on_stall_stop(Callback_data()) }
        playTo(61_500, afterMs = 500)
        playTo(62_000, afterMs = 500)

        // Pause and resume are accepted only once the view has joined, which the first frame did.
        state(Player_state.playing, Player_state.paused)
        SystemClock.sleep(2_000)
        state(Player_state.paused, Player_state.playing)
        playTo(63_000, afterMs = 1_000)

        // The same Error_data is sent twice, 1000 ms apart; whether the repeat reaches the host
        // depends on duplicateErrorThresholdMs, and on_error reports as fatalError with the
        // cause's message as error.cause.
        val decoderFailure = Error_data(Exception_holder(IllegalStateException("Decoder failure", IOException("codec reset"))))
        player { on_error(decoderFailure) }
        SystemClock.sleep(1_000)
        player { on_error(decoderFailure) }
        // A manifest load error is reported as a plain error, not fatal.
        player { on_manifest_load_error(Error_data(Exception_holder(IOException("Manifest refresh failed", IOException("HTTP 503"))))) }

        // Read before end of stream, since the stop clears the byte count
        // (endOfStreamStopsTheViewAndClearsItsBytes expects null after it).
        println("The host reads the adapter:")
        val getters = linkedMapOf(
            "resource" to adapter.getResource(),
            "live" to adapter.isLive(),
            "duration" to adapter.getDuration(),
            "playhead" to adapter.getPlayhead(),
            "play rate" to adapter.getPlayRate(),
            "throughput" to adapter.getThroughput(),
            "rendition" to adapter.getRendition(),
            "audio codec" to adapter.getAudioCodec(),
            "video codec" to adapter.getVideoCodec(),
            "frames per second" to adapter.getFramesPerSecond(),
            "dropped frames" to adapter.getDroppedFrames(),
            "total bytes" to adapter.getTotalBytes(),
            "player name" to adapter.getPlayerName(),
            "player version" to adapter.getPlayerVersion(),
            "adapter version" to adapter.getAdapterVersion(),
        )
        getters.forEach { (name, value) -> println("  $name: $value") }
        // Class.getMethods includes inherited public methods and gives no fixed order; Param has
        // runtime retention on getters and functions, so each annotated getter is found and called
        // with no arguments.
        for (getter in adapter.javaClass.methods) {
            val param = getter.getAnnotation(Param::class.java) ?: continue
            println("  parameter ${param.key}: ${getter.invoke(adapter)}")
        }

        // Stops the view: the host logs stop and clears its flags and chronos.
        player { on_end_of_stream(Callback_data()) }

        println("The events the host accepted:")
        // Gives every line logged under the tag since the test began, in order: each event's name
        // and its figures.
        ShadowLog.getLogsForTag(PlayerAdapter.EVENTS).forEach { println("  ${it.msg}") }
    }
}
