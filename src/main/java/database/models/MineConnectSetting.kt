package database.models

import org.jetbrains.exposed.dao.EntityID
import org.jetbrains.exposed.dao.IntEntity
import org.jetbrains.exposed.dao.IntEntityClass

/**
 * One row of MineConnectSettings; its id is the MineConnectSettingType code.
 */
class MineConnectSetting(id: EntityID<Int>) : IntEntity(id) {
    companion object : IntEntityClass<MineConnectSetting>(MineConnectSettings)

    var name by MineConnectSettings.name
    var isEnabled by MineConnectSettings.isEnabled
    var stringValue by MineConnectSettings.stringValue
}
