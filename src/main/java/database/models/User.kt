package database.models

import org.jetbrains.exposed.dao.EntityID
import org.jetbrains.exposed.dao.IntEntity
import org.jetbrains.exposed.dao.IntEntityClass
import org.jetbrains.exposed.sql.statements.UpdateStatement
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

import utility.MojangVerifyStatus

/**
 * A player known to the plug-in. Users are read in one transaction and used after it, so the
 * writers below run a transaction of their own.
 */
class User(id: EntityID<Int>) : IntEntity(id) {
    companion object : IntEntityClass<User>(Users)

    var username by Users.username
    var online by Users.online
    var lastJoin by Users.lastJoin
    var verified by Users.verified
    var authToken by Users.authToken
    var pushToken by Users.pushToken
    var pushTokenIOS by Users.pushTokenIOS

    /**
     * The code from /registerMe, later the long token, that signs the app in.
     */
    var MCAuthToken: String?
        get() = authToken
        set(value) = store { it[Users.authToken] = value }

    /**
     * The Android push token.
     */
    var androidPushToken: String?
        get() = pushToken
        set(value) = store { it[Users.pushToken] = value }

    /**
     * Stores the iOS push token.
     */
    fun setIOSPushToken(token: String) = store { it[Users.pushTokenIOS] = token }

    fun joined() = store {
        it[Users.online] = true
        it[Users.lastJoin] = System.currentTimeMillis()
    }

    fun disconnected() = store { it[Users.online] = false }

    /**
     * While only account-verified users may chat, only VERIFIED users are allowed.
     */
    fun isAllowedToWriteToChat(): Boolean {
        if (!MineConnectSettings.isEnabled(MineConnectSettingType.IS_CHAT_JUST_FOR_MOJANG_VERIFIED)) return true
        return Users.getVerifiedStatusFor(username) == MojangVerifyStatus.VERIFIED
    }

    private fun store(values: Users.(UpdateStatement) -> Unit) {
        transaction { Users.update({ Users.id eq id }, body = values) }
    }
}
