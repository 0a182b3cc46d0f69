/*
 * Holds one push payload as built by PushNotificationManager. The environment defaults to
 * production, and uuid defaults to MineConnectSettings.UUID, read each time an instance is
 * created.
 */
package utility

import database.models.MineConnectSettings

class PushNotificationRequest(
    val mcCode: String,
    val category: String,
    val header: String,
    val message: String?,
    val tokens: Pair<List<String>, List<String>>,
    val serverVersion: List<Int>,
    val conversationPartner: String?,
    val conversationId: Int?,
    val enviorment: Int = PushEnviorment.PRODUCTION,
    val uuid: String = MineConnectSettings.UUID
)
