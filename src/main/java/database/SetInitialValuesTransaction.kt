/*
 * Seeds the database inside a transaction: five event types (ids 0 to 4) and five settings are
 * each created only if no row with that id exists. Running it again on a filled database adds just
 * what is missing and leaves existing rows untouched. Each insert logs a network debug line first,
 * then passes a setup lambda that fills the new row's fields.
 */
package database

import database.models.EventTypes
import database.models.MineConnectSetting
import database.models.MineConnectSettingType
import org.jetbrains.exposed.sql.Transaction
import unnamed.DebugPrinter

internal val SetInitialValuesTransaction: Transaction.() -> Unit = {
    //add the database entries
    if(EventTypes.findById(0) == null) {
        DebugPrinter.printNetwork("Adding PlayerDeathEvent" )
        // The id is given explicitly rather than generated, so it matches the id the findById
        // check above tests.
        EventTypes.new(0, PlayerDeathEventSetup)
    }
    if(EventTypes.findById(1) == null) {
        DebugPrinter.printNetwork("Adding PlayerJoinEvent" )
        EventTypes.new(1, PlayerJoinEventSetup)
    }
    if(EventTypes.findById(2) == null) {
        DebugPrinter.printNetwork("Adding PlayerQuitEvent" )
        EventTypes.new(2, PlayerQuitEventSetup)
    }
    if(EventTypes.findById(3) == null) {
        DebugPrinter.printNetwork("Adding ServerStartEvent" )
        EventTypes.new(3, ServerStartEventSetup)
    }
    if(EventTypes.findById(4) == null) {
        DebugPrinter.printNetwork("Adding ServerShutdownEvent" )
        EventTypes.new(4, ServerShutdownEventSetup)
    }
    if(MineConnectSetting.findById(MineConnectSettingType.IS_CHAT_JUST_FOR_MOJANG_VERIFIED.code) == null) {
        DebugPrinter.printNetwork("Adding ChatOnlyForMojangUsers" )
        MineConnectSetting.new(MineConnectSettingType.IS_CHAT_JUST_FOR_MOJANG_VERIFIED.code, ChatOnlyForMojangUsersSetup)
    }
    if(MineConnectSetting.findById(MineConnectSettingType.IS_ALL_CLIPS_ALLOWED.code) == null) {
        DebugPrinter.printNetwork("Adding AppClipsEnabled" )
        MineConnectSetting.new(MineConnectSettingType.IS_ALL_CLIPS_ALLOWED.code, AppClipsEnabledSetup)
    }
    if(MineConnectSetting.findById(MineConnectSettingType.PORT.code) == null) {
        DebugPrinter.printNetwork("Adding Port" )
        MineConnectSetting.new(MineConnectSettingType.PORT.code, PortSetup)
    }

    if(MineConnectSetting.findById(MineConnectSettingType.UUID.code) == null) {
        DebugPrinter.printNetwork("Adding UUID" )
        // UuidSetup draws a random UUID, so this guard is what keeps the stored id from changing
        // on later runs.
        MineConnectSetting.new(MineConnectSettingType.UUID.code, UuidSetup)
    }
    if(MineConnectSetting.findById(MineConnectSettingType.DYNMAP.code) == null) {
        DebugPrinter.printNetwork("Adding Dynmap url" )
        MineConnectSetting.new(MineConnectSettingType.DYNMAP.code, DynmapUrlSetup)
    }
}
