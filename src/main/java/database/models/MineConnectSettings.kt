/*
 * Keeps server-wide settings as one row per MineConnectSettingType, keyed by the type's code, with
 * a boolean flag and an optional string value. The setters look up the row by code and either
 * change it or create it named after the enum constant. The readers fall back to false, 0 or an
 * empty string when the row or value is missing.
 */
package database.models

import org.jetbrains.exposed.dao.IntIdTable
import org.jetbrains.exposed.sql.transactions.transaction

object MineConnectSettings : IntIdTable(name = "mineconnect_setting") {
    var name = varchar("name", 50)
    /**
     * A row created by setStringForType never sets this, so it keeps false.
     */
    val isEnabled = bool("isEnabled").default(false)
    val stringValue = varchar("value", 100).nullable()

    fun isEnabled(type: MineConnectSettingType): Boolean {
        return transaction {
            MineConnectSetting.findById(type.code)?.isEnabled ?: false
        }
    }

    fun setBooleanForType(type: MineConnectSettingType, isEnabled: Boolean) {
        transaction {
            val setting = MineConnectSetting.findById(type.code)
            if (setting != null) {
                setting.isEnabled = isEnabled
            } else {
                // new(type.code) forces the row id to the enum code, so later findById(type.code)
                // calls find this row.
                MineConnectSetting.new(type.code) {
                    this.name = type.name
                    this.isEnabled = isEnabled
                }
            }
        }
    }

    fun setStringForType(type: MineConnectSettingType, value: String) {
        transaction {
            val setting = MineConnectSetting.findById(type.code)
            if (setting != null) {
                // Only the string column changes; the stored isEnabled flag is left as it was.
                setting.stringValue = value
            } else {
                MineConnectSetting.new(type.code) {
                    this.name = type.name
                    this.stringValue = value
                }
            }
        }
    }

    val port: Int get() {
        return transaction {
            // The port is kept as text; a missing row, a null value or text such as "abc" all give
            // 0 through toIntOrNull.
            MineConnectSetting.findById(MineConnectSettingType.PORT.code)?.stringValue?.toIntOrNull() ?: 0
        }
    }

    val UUID: String get() {
        return transaction {
            val row = MineConnectSetting.findById(MineConnectSettingType.UUID.code)
            row?.stringValue ?: ""
        }
    }

    fun getDynmapURL(): String {
        return transaction {
            val row = MineConnectSetting.findById(MineConnectSettingType.DYNMAP.code)
            row?.stringValue ?: ""
        }
    }
}
