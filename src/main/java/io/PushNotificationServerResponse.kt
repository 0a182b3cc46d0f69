package io

/**
 * The push server's answer; only its status is used.
 */
class PushNotificationServerResponse
