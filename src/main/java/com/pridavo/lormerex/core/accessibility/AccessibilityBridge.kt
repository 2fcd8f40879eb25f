package com.pridavo.lormerex.core.accessibility

import com.pridavo.view.accessibility.AccessibilityService

/**
 * Gives scripts the connected accessibility service.
 */
class AccessibilityBridge {
    val service: AccessibilityService?
        get() = AccessibilityService.getInstance()
}
