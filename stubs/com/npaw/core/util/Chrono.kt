// Stand-in for the analytics SDK's timing utilities (com.npaw): not the real SDK.
package com.npaw.core.util

import android.os.SystemClock

/** Times a span on SystemClock.elapsedRealtime(). */
class Chrono {
    var startTime: Long? = null
    var stopTime: Long? = null
        private set

    fun start() {
        startTime = SystemClock.elapsedRealtime()
        stopTime = null
    }

    /** Ends a started span and gives its length in ms; does nothing (-1) when none was started. */
    fun stop(): Long {
        if (startTime == null) return -1L
        stopTime = SystemClock.elapsedRealtime()
        return getDeltaTime()
    }

    fun reset() {
        startTime = null
        stopTime = null
    }

    /** The span's length in ms, up to now while it runs; -1 when it was never started. */
    fun getDeltaTime(): Long {
        val start = startTime ?: return -1L
        return (stopTime ?: SystemClock.elapsedRealtime()) - start
    }
}

object StringUtil {
    /** The rendition text: width x height, with the bitrate in bps when it is above 0. */
    fun rendition(height: Long, width: Long, bitrate: Double): String =
        "${width}x$height" + if (bitrate > 0) "@${bitrate.toLong()}bps" else ""
}
