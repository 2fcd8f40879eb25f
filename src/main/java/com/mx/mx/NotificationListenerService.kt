package com.mx.mx

/**
 * The app's notification listener; scripts check by its class name whether access is granted.
 */
class NotificationListenerService : android.service.notification.NotificationListenerService()
