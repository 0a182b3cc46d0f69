package utility

/**
 * userSettings: username -> (PushNotificationType code -> enabled) for the per-user types;
 * boolSettings: PushNotificationType code -> enabled for server start, server stop and new user.
 */
class PushNotificationModel(
    val userSettings: Map<String, Map<Byte, Boolean>>,
    val boolSettings: Map<Byte, Boolean>
)
