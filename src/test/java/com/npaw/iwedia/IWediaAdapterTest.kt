package com.npaw.iwedia

import android.os.SystemClock
import com.iwedia.iwp.Analytics_manager
import com.iwedia.iwp.Exception_holder
import com.iwedia.iwp.IAsync_player
import com.iwedia.iwp.IPlayer
import com.iwedia.iwp.IPlayer.Media_format
import com.iwedia.iwp.IPlayer.Media_type
import com.iwedia.iwp.IPlayer_listener
import com.iwedia.iwp.IPlayer_listener.Callback_data
import com.iwedia.iwp.IPlayer_listener.Current_position_data
import com.iwedia.iwp.IPlayer_listener.Downloaded_data
import com.iwedia.iwp.IPlayer_listener.Error_data
import com.iwedia.iwp.IPlayer_listener.Stall_start_data
import com.iwedia.iwp.IPlayer_listener.State_changed_data
import com.iwedia.iwp.IRequest_completion
import com.iwedia.iwp.Media_source
import com.iwedia.iwp.Player_state
import com.iwedia.iwp.Player_state.idle
import com.iwedia.iwp.Player_state.paused
import com.iwedia.iwp.Player_state.playing
import com.iwedia.iwp.Player_state.prepared
import com.iwedia.iwp.Player_state.preparing
import com.iwedia.iwp.Time
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.shared.core.params.Param
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class IWediaAdapterTest {

    /**
     * A null dropped count builds the path without Path_stats, so that path has no dropped-frame
     * figure to report.
     */
    private fun path(format: Media_format, dropped: Long? = null) =
        IPlayer.Path_info(IPlayer.Track_meta(format), dropped?.let { IPlayer.Path_stats(it) })

    /**
     * Video_format takes height first, so the positional 720, 1280 mean 720 high and 1280 wide,
     * which readsTrackInfo expects back as 1280x720.
     */
    private val player = IAsync_player(
        Media_source("https://media.test/vod/manifest.mpd", live = false),
        open_media_paths = listOf(
            path(Media_format(Media_type.video, 2_000_000, null, "avc1.4d401f", 25f, IPlayer.Video_format(720, 1280)), dropped = 4),
            path(Media_format(Media_type.audio, 96_000, "ca", "mp4a.40.2")),
        ),
        duration = Time(120_000),
        analytics_manager = Analytics_manager("IWP", "4.2.0"),
    )
    private val adapter = IWediaAdapter(player)

    // The player's part: each callback goes to every registered listener.
    private fun player(callback: IPlayer_listener.() -> Unit) = player.listeners.keys.toList().forEach(callback)
    /**
     * Several tests call this with no state change first, and then expect both start and join
     * duration=0: the first frame both opens the view and joins it, with no time gone.
     */
    private fun joined() = player { on_first_frame_rendered(Callback_data()) }
    /**
     * Every message the host logged under its EVENTS tag in this test, oldest first.
     */
    private fun events() = ShadowLog.getLogsForTag(PlayerAdapter.EVENTS).map { it.msg }
    private fun state(from: Player_state, to: Player_state) =
        player { on_state_changed(State_changed_data(from, to)) }

    /**
     * Sleeps before the sample so it arrives afterMs after the previous step; unlike the example's
     * playTo, it leaves current_playback_time unchanged.
     */
    private fun position(ms: Long, afterMs: Long) {
        SystemClock.sleep(afterMs)
        player { on_current_position_changed(Current_position_data(Time(ms))) }
    }

    /**
     * A null message gives an Exception_holder with no exception; a cause becomes a plain
     * Exception whose message the expected events show as error.cause.
     */
    private fun error(message: String?, cause: String? = null) =
        Error_data(Exception_holder(message?.let { RuntimeException(it, cause?.let(::Exception)) }))

    @Test
    fun attachesItsListenerAndDetachesIt() {
        // Building the adapter alone is expected to register exactly one listener, with priority
        // -1.
        assertEquals(listOf(-1), player.listeners.values.toList())
        adapter.unregisterListeners()
        assertTrue(player.listeners.isEmpty())
    }

    @Test
    fun playingStartsTheViewAndFirstFrameJoinsItFromPreparing() {
        // Taken before preparing, since the test expects the view's total time to be dated back to
        // this moment, not to when playing arrives.
        val preparingStart = SystemClock.elapsedRealtime()
        state(idle, preparing)
        SystemClock.sleep(1_000)
        state(preparing, prepared)
        SystemClock.sleep(20)
        state(prepared, playing)
        // Start is expected only on playing; preparing and prepared log nothing.
        assertEquals(listOf("start"), events())
        assertEquals(preparingStart, adapter.chronos.total.startTime)
        SystemClock.sleep(200)
        joined()
        // 1000 ms preparing + 20 ms prepared + 200 ms to the first frame gives join duration=1220,
        // counted from preparing.
        assertEquals(listOf("start", "join duration=1220"), events())
    }

    @Test
    fun startIsNotBackDatedWhenPlayingComesAfterTheThreshold() {
        state(idle, preparing)
        SystemClock.sleep(1_000)
        state(preparing, prepared)
        SystemClock.sleep(100)
        // With 100 ms between prepared and playing, the join is not dated back: it counts only the
        // 200 ms from playing to the first frame.
        state(prepared, playing)
        SystemClock.sleep(200)
        joined()
        assertEquals("join duration=200", events().last())
    }

    @Test
    fun pausesAndResumes() {
        joined()
        state(playing, paused)
        state(paused, playing)
        // No time passes between the steps; pause and resume are accepted just because the view
        // has joined and the pause flag flips.
        assertEquals(listOf("start", "join duration=0", "pause", "resume"), events())
    }

    @Test
    fun endOfStreamStopsTheViewAndClearsItsBytes() {
        joined()
        player { on_segment_downloaded(Downloaded_data("https://media.test/vod/1.m4s", 500)) }
        player { on_end_of_stream(Callback_data()) }
        assertEquals("stop", events().last())
        // After the stop the byte sum, 500 here, reads null, so the next view starts its count
        // over.
        assertNull(adapter.getTotalBytes())
    }

    @Test
    fun seeksOpenBeforeAskingThePlayerAndEndOnCompletion() {
        joined()
        adapter.repairStallsEnabled = false
        // The seek goes through the adapter: the test expects seekBegin already logged and the
        // player already moved to 30 s when the call returns.
        adapter.seek_async(Time(30_000))
        assertEquals(listOf("start", "join duration=0", "seekBegin"), events())
        assertEquals(30_000L, player.current_playback_time.milliseconds())
        SystemClock.sleep(300)
        player { on_seek_completed(Callback_data()) }
        // With repair off, on_seek_completed alone closes the seek: 300 ms.
        assertEquals("seekEnd duration=300", events().last())

        adapter.repairStallsEnabled = true
        // The two-argument overload also reaches the player; with repair on, on_seek_completed by
        // itself leaves the seek open.
        adapter.seek_async(Time(45_000), object : IRequest_completion {})
        assertEquals(45_000L, player.current_playback_time.milliseconds())
        player { on_seek_completed(Callback_data()) }
        assertEquals("seekBegin", events().last())
    }

    @Test
    fun stallsOpenABufferThatEndsOnStallStop() {
        joined()
        adapter.repairStallsEnabled = false
        player { on_stall_start(Stall_start_data("underrun")) }
        SystemClock.sleep(400)
        player { on_stall_stop(Callback_data()) }
        // With repair off, stall start and stop map straight to bufferBegin and bufferEnd, here
        // 400 ms apart.
        assertEquals(listOf("start", "join duration=0", "bufferBegin", "bufferEnd duration=400"), events())

        adapter.repairStallsEnabled = true
        player { on_stall_start(Stall_start_data("underrun")) }
        player { on_stall_stop(Callback_data()) }
        // With repair on, on_stall_stop alone does not close the buffer.
        assertEquals("bufferBegin", events().last())
    }

    @Test
    fun positionUpdatesRepairFinishedSeeksAndBuffers() {
        joined()
        position(10_000, afterMs = 0)
        // Timeline from the seek S: completed at S+400, 20_500 at S+900 (only 500 ms of progress
        // for 900 ms elapsed), 21_000 at S+1400 at full rate; the seek ends there, 1400 − 500 =
        // 900 ms.
        adapter.seek_async(Time(20_000))
        SystemClock.sleep(400)
        player { on_seek_completed(Callback_data()) }
        position(20_500, afterMs = 500)
        position(21_000, afterMs = 500)
        // Ended at the rate-checked sample, its start moved 500 ms later.
        assertEquals("seekEnd duration=900", events().last())

        player { on_stall_start(Stall_start_data("underrun")) }
        player { on_stall_stop(Callback_data()) }
        state(playing, paused)
        // Paused and no progress over 300 ms: the buffer still ends, after the pause, with the
        // whole 300 ms since bufferBegin.
        position(21_000, afterMs = 300)
        assertEquals(listOf("bufferBegin", "pause", "bufferEnd duration=300"), events().takeLast(3))
    }

    @Test
    fun repairWaitsForTheExpectedRateAndCreditsPartialProgress() {
        joined()
        position(0, afterMs = 0)
        player { on_stall_start(Stall_start_data("underrun")) }
        player { on_stall_stop(Callback_data()) }
        // 800 ms of playback in 1000 ms is below the rate of 1 expected at speed 1, so the buffer
        // stays open.
        position(800, afterMs = 1_000)
        assertTrue(adapter.flagsState.isBuffering())
        // The 0.8 of the last interval counts as playback too: the start moves 1000 + 800 ms.
        position(1_800, afterMs = 1_000)
        // Ends on the full-rate sample: 2000 ms since the stall began minus 1800 ms credited as
        // playback gives 200.
        assertEquals("bufferEnd duration=200", events().last())
    }

    @Test
    fun whilePausedOnlySeeksThePlayerFinishedAreClosed() {
        joined()
        state(playing, paused)
        adapter.seek_async(Time(5_000))
        // While paused, a sample before on_seek_completed leaves the seek open even though the
        // position already sits at the target.
        position(5_000, afterMs = 100)
        assertTrue(adapter.flagsState.isSeeking())
        player { on_seek_completed(Callback_data()) }
        position(5_000, afterMs = 100)
        // After completion a paused sample with no progress closes it: 100 + 100 = 200 ms from
        // seekBegin.
        assertEquals("seekEnd duration=200", events().last())
    }

    @Test
    fun withRepairOffPositionUpdatesChangeNothing() {
        joined()
        adapter.repairStallsEnabled = false
        player { on_stall_start(Stall_start_data("underrun")) }
        position(0, afterMs = 0)
        position(1_000, afterMs = 1_000)
        state(playing, paused)
        position(1_000, afterMs = 1_000)
        // With repair off, a sample with full-rate progress does not end the buffer, and the pause
        // is accepted while the buffer is open; no bufferEnd follows.
        assertEquals(listOf("start", "join duration=0", "bufferBegin", "pause"), events())
    }

    @Test
    fun reportsErrorsAndSuppressesRepeats() {
        // The same error twice with no time between: the test expects one fatalError, so the
        // repeat is dropped.
        player { on_error(error("Decoder failure", "codec reset")) }
        player { on_error(error("Decoder failure", "codec reset")) }
        player { on_manifest_load_error(error("Manifest load failed", "HTTP 404")) }
        player { on_manifest_parse_error(error("Bad XML")) }
        player { on_manifest_update_error(error("Update failed")) }
        // on_error, parse and update errors are expected as fatalError, a manifest load error as a
        // plain error; the cause's message goes in the metadata JSON, and without a cause the
        // metadata is null.
        assertEquals(
            listOf(
                """fatalError code=on_error message=Decoder failure metadata={"error.cause":"codec reset"}""",
                """error code=on_manifest_load_error message=Manifest load failed metadata={"error.cause":"HTTP 404"}""",
                "fatalError code=on_manifest_parse_error message=Bad XML metadata=null",
                "fatalError code=on_manifest_update_error message=Update failed metadata=null",
            ),
            events(),
        )
    }

    @Test
    fun repeatsAfterTheThresholdAndErrorsWithoutExceptions() {
        // Sleeping exactly 1000 ms against a 1000 ms threshold is expected to let the repeat
        // through, with the threshold added to its metadata.
        adapter.duplicateErrorThresholdMs = 1_000
        player { on_error(error("Decoder failure")) }
        SystemClock.sleep(1_000)
        player { on_error(error("Decoder failure")) }
        assertEquals(
            """fatalError code=on_error message=Decoder failure metadata={"error.duplicateErrorThresholdMs":1000}""",
            events().last(),
        )
        // This differs from the previous error, so it is reported; the identical one right after
        // is dropped, which is why drop(2) leaves two events.
        player { on_error(error(null)) }
        player { on_error(error(null)) }
        player { on_manifest_load_error(error(null)) }
        assertEquals(
            listOf("fatalError code=on_error message=null metadata=null", "error code=on_manifest_load_error message=null metadata=null"),
            events().drop(2),
        )
    }

    @Test
    fun sumsManifestAndSegmentBytes() {
        player { on_manifest_downloaded(Downloaded_data("https://media.test/vod/manifest.mpd", 1_000)) }
        player { on_segment_downloaded(Downloaded_data("https://media.test/vod/1.m4s", 5_000)) }
        // Manifest and segment sizes add up: 1000 + 5000 = 6000.
        assertEquals(6_000L, adapter.getTotalBytes())
    }

    @Test
    fun readsTrackInfo() {
        // single fails the test unless exactly one public method carries a Param with this key.
        val contentLanguage = adapter.javaClass.methods.single { it.getAnnotation(Param::class.java)?.key == "contentLanguage" }
        // The content language comes from the audio track, ca here, though the video track has no
        // language.
        assertEquals("ca", contentLanguage.invoke(adapter))
        assertEquals(2_000_000L, adapter.getThroughput())
        assertEquals(25.0, adapter.getFramesPerSecond()!!, 0.0)
        assertEquals("mp4a.40.2", adapter.getAudioCodec())
        assertEquals("avc1.4d401f", adapter.getVideoCodec())
        assertEquals("1280x720", adapter.getRendition())
        assertEquals(4, adapter.getDroppedFrames())
    }

    @Test
    fun trackInfoFallsBackToTheOtherTrackThenTheBase() {
        // The video track keeps only a language, the audio track carries bandwidth and frame rate:
        // throughput and fps are expected from audio, the language from video.
        player.open_media_paths = listOf(
            path(Media_format(Media_type.video, language = "de")),
            path(Media_format(Media_type.audio, bandwidth = 96_000, frame_rate = 50f)),
        )
        assertEquals(96_000L, adapter.getThroughput())
        assertEquals(50.0, adapter.getFramesPerSecond()!!, 0.0)
        assertEquals("de", adapter.language)
        // With no audio track and a bare video track, no figure is found and both read null.
        player.open_media_paths = listOf(path(Media_format(Media_type.video)))
        assertNull(adapter.getThroughput())
        assertNull(adapter.getFramesPerSecond())
    }

    @Test
    fun readsStreamInfo() {
        player.current_playback_time = Time(42_500)
        player.speed = 1.5f
        // Stream info follows the player's fields: 42_500 ms reads 42.5 s, 120_000 ms 120.0 s,
        // speed 1.5 rate 1.5; a stream that is not live has no latency.
        assertEquals("https://media.test/vod/manifest.mpd", adapter.getResource())
        assertFalse(adapter.isLive())
        assertEquals(120.0, adapter.getDuration()!!, 0.0)
        assertEquals(42.5, adapter.getPlayhead()!!, 0.0)
        assertEquals(1.5, adapter.getPlayRate()!!, 0.0)
        assertNull(adapter.getLatency())
    }

    @Test
    fun liveStreamsGiveLatencyAndNegativePlayheadsReadZero() {
        // A negative position on a stream that is not live reads as 0 s, not as −0.2.
        player.current_playback_time = Time(-200)
        assertEquals(0.0, adapter.getPlayhead()!!, 0.0)
        player.media_source = Media_source("https://media.test/live/manifest.mpd", live = true)
        player.live_offset = Time(3_500)
        // For a live stream the latency is the live offset in seconds (3500 ms → 3.5), while
        // duration and playhead read null.
        assertEquals(3.5, adapter.getLatency()!!, 0.0)
        assertNull(adapter.getDuration())
        assertNull(adapter.getPlayhead())
    }

    @Test
    fun namesThePlayerAndTheAdapter() {
        assertEquals("IWP", adapter.getPlayerName())
        // The player version is expected as name and version joined by a dash.
        assertEquals("IWP-4.2.0", adapter.getPlayerVersion())
        assertEquals("7.3.9", adapter.getAdapterVersion())
    }
}
