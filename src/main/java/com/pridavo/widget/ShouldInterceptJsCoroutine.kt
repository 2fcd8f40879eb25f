package com.pridavo.widget

import kotlinx.coroutines.CoroutineScope

// Waits until the preloaded SDK script is available.
internal suspend fun CoroutineScope.loadLormerexSdkJs(): String? {
    // Suspends until LORMEREX_SDK_JS completes; the script may still be null.
    return EventWebView.LORMEREX_SDK_JS.await()
}
