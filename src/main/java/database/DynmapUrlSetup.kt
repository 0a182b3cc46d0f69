/*
 * Initializes a new dynmap_url setting as disabled with an empty value.
 */
package database

import database.models.MineConnectSetting

internal val DynmapUrlSetup: MineConnectSetting.() -> Unit = {
    this.name = "dynmap_url"
    this.isEnabled = false
    this.stringValue = ""
}
