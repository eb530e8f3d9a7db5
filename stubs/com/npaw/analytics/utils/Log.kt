// Stand-in for the analytics SDK's log categories (com.npaw): not the real SDK.
package com.npaw.analytics.utils

import com.npaw.shared.extensions.Log as SharedLog

object Log {
    private val analyticsCategory = SharedLog.Category("Analytics")

    val SharedLog.analytics: SharedLog.Category
        get() = analyticsCategory
}
