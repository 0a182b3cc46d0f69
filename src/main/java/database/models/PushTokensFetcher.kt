/*
 * The fetcher runs as a function of an Exposed transaction. It maps the numeric type code to a
 * PushNotificationType, builds a settings query joined with Users, then looks up each matching
 * userId to collect its iOS and Android tokens. An unknown type yields two empty lists, and so
 * does a private message with no recipient id.
 */
package database.models

import org.jetbrains.exposed.sql.Query
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.select

import unnamed.DebugPrinter

import utility.PushNotificationType

// Collects the iOS and Android push tokens of the offline users who enabled the given notification type

internal class PushTokensFetcher(
    private val typeToSend: Int,
    private val userIdWhoTheNotificationIsFor: Int?,
    private val userIdToSend: Int)
        : (Transaction) -> Pair<List<String>, List<String>> {
    override fun invoke(transaction: Transaction): Pair<List<String>, List<String>> {
        // PushNotificationType.from gives null for a code it does not map, and then the fetcher
        // returns before querying.
        val type = PushNotificationType.from(typeToSend) ?: return Pair(emptyList(), emptyList())
        val iosTokens = mutableListOf<String>()
        val androidTokens = mutableListOf<String>()
        var pushSettingsToSend: Query? = null
        // A private message matches only the recipient's own setting row for this sender. Other
        // types match every row whose userToEnableId is the sender.
        if (type == PushNotificationType.PRIVATE_MESSAGE) {
            userIdWhoTheNotificationIsFor?.also { recipientId ->
                pushSettingsToSend = PushNotificationSettings.leftJoin(Users).select {
                        PushNotificationSettings.userId eq recipientId and
                                (PushNotificationSettings.type eq typeToSend) and
                                (PushNotificationSettings.enabled eq true) and
                                (PushNotificationSettings.userToEnableId eq userIdToSend) and
                                (Users.online eq false)
                }
            }
        } else {
            pushSettingsToSend = PushNotificationSettings.leftJoin(Users).select {
                (PushNotificationSettings.userToEnableId eq userIdToSend) and (PushNotificationSettings.type eq typeToSend) and (PushNotificationSettings.enabled eq true) and (Users.online eq false)
            }
        }
        // The query is still null only for a private message without a recipient id, so both lists
        // stay empty.
        pushSettingsToSend?.also {
            it.map{
                it[PushNotificationSettings.userId]
            }.forEach {
                // Users.getUserBy runs twice per id, once for each token, so a user with both
                // tokens lands in both lists.
                Users.getUserBy(it)?.pushTokenIOS?.also {
                    iosTokens.add(it)
                }
                Users.getUserBy(it)?.pushToken?.also {
                    androidTokens.add(it)
                }
            }
        }
        DebugPrinter.printNetwork("Tokens_iOS: ${iosTokens.joinToString(",")}")
        DebugPrinter.printNetwork("Tokens_Android: ${androidTokens.joinToString(",")}")
        // The first list holds the iOS tokens and the second the Android ones. Duplicates from
        // several matching rows are kept.
        return Pair(iosTokens, androidTokens)
    }}
