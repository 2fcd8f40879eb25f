package accessibility

import com.pridavo.view.accessibility.AccessibilityService

/**
 * The cache of window content that the accessibility service keeps.
 */
object AccessibilityCache {
    fun clear() {
        AccessibilityService.getInstance()?.clearCache()
    }
}
