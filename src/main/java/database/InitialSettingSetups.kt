package database

import database.models.MineConnectSetting

/**
 * Off: every signed-in user may chat, verified or not.
 */
internal val ChatOnlyForMojangUsersSetup: MineConnectSetting.() -> Unit = {
    this.name = "chat_only_for_verified_users"
    this.isEnabled = false
}

/**
 * Off: the fixed app_clips login is refused.
 */
internal val AppClipsEnabledSetup: MineConnectSetting.() -> Unit = {
    this.name = "app_clips_enabled"
    this.isEnabled = false
}

/**
 * The port the connection service opens unless /setPort chose another.
 */
internal val PortSetup: MineConnectSetting.() -> Unit = {
    this.name = "port"
    this.isEnabled = true
    this.stringValue = "25567"
}
