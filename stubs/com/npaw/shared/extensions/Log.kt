// Stand-in for the analytics SDK's logger (com.npaw), which no registry serves: not the real SDK.
// It writes through android.util.Log.
package com.npaw.shared.extensions

object Log {
    class Category(private val tag: String) {
        fun debug(message: String) {
            android.util.Log.d(tag, message)
        }

        fun verbose(message: String) {
            android.util.Log.v(tag, message)
        }
    }
}
