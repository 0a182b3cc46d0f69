/*
 * Initializes the enabled id setting with a fresh random UUID string.
 */
package database

import database.models.MineConnectSetting
import java.util.UUID

internal val UuidSetup: MineConnectSetting.() -> Unit = {
    this.name = "id"
    this.isEnabled = true
    this.stringValue = UUID.randomUUID().toString()
}
