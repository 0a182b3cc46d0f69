/*
 * A background thread drains queued registrations, validating each one's auth token and recording
 * the outcome on the matching user. run polls Registrations, drops entries whose user is already
 * verified, and passes the rest to authFailed or authSucceeded based on Auth.validate. Both
 * handlers remove the registration and, when a push token is present, send a Firebase data message
 * carrying the result. The loop ends once the shared isRunning flag is cleared.
 */
package utility

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingException
import com.google.firebase.messaging.Message
import com.google.gson.Gson
import database.models.Registration
import database.models.Registrations
import database.models.Users
import io.Auth
import java.sql.SQLException
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import unnamed.DebugPrinter

class RegistrationChecker: Thread() {
    companion object {
         /**
          * Volatile so a write from another thread is seen by the loop, which checks it once per
          * pass; a sleeping thread can take up to 5000 ms to stop.
          */
         @Volatile var isRunning: Boolean = true
    }


    override fun run() {
        while(isRunning) {
            if(Registrations.count() > 0) {
                val registration = Registrations.next()
                if(registration != null) {
                    // Already verified users skip the token check; their registration is deleted
                    // and continue starts the next poll at once.
                    if(Users.getVerifiedStatusFor(registration.username) != MojangVerifyStatus.VERIFIED) {
                        DebugPrinter.printNetwork("=== Start auth check for ${registration.username} ===")
                        // The stored token is wrapped as a Gson JSON element, the form
                        // Auth.validate receives here.
                        val validAuthToken = Gson().toJsonTree(registration.authToken)
                        val authResult = Auth.validate(validAuthToken)
                        // A non-null result from Auth.validate counts as failure, while null is
                        // taken as a valid token.
                        if(authResult != null)
                            authFailed(registration)
                        else
                            authSucceeded(registration)
                    }
                    else {
                        Registrations.delete(registration.username)
                        continue
                    }
                }
            } else {
                // Nothing queued, so wait five seconds before polling again.
                sleep(5000)
            }
        }

    }

    private fun authFailed(registration: Registration) {
        DebugPrinter.printNetwork("Auth check failed")
        DebugPrinter.printNetwork("=========")
        val username = registration.username
        // Deleting first means a failed registration is not checked again.
        Registrations.delete(username)
        Users.setVerificationStatus(username, MojangVerifyStatus.INVALID_AUTH_TOKEN)
        registration.pushToken?.let {
            val pushMessage = Message.builder()
                .putData("type", PushTypes.AUTHENTICATION.key)
                .putData("auth_status", "failed")
                .setToken(registration.pushToken)
                .build()
            // A send failure is only logged, not rethrown.
            try { FirebaseMessaging.getInstance().send(pushMessage)
            } catch (fe: FirebaseMessagingException) {
                DebugPrinter.printNetwork("Unable to send firebase message")
            }
        }
        DebugPrinter.printNetwork("End authFailed")

    }

    private fun authSucceeded(registration: Registration) {
        DebugPrinter.printNetwork("Auth check succeeded")
        val username = registration.username
        try {

            // Existing users get their auth and push tokens overwritten; unknown users are created
            // with them.
            if (Users.exists(username)) {
                // Existing user: store the newly validated tokens
                transaction(
                    db = null,
                    statement = {
                        Users.update({ Users.username eq username }) {
                            it[Users.authToken] = registration.authToken
                            it[Users.pushToken] = registration.pushToken
                        }
                    }
                )
            } else {
                Users.create(username, registration.authToken, registration.pushToken)
            }
            DebugPrinter.printNetwork("Set verification status to verified")
            Users.setVerificationStatus(username, MojangVerifyStatus.VERIFIED)
        } catch (e: SQLException) {
            DebugPrinter.printNetwork("Unable to set user as verified in database")
            Registrations.delete(registration.username)
            return
        }
        registration.pushToken?.let {
            val pushMessage =
                Message.builder()
                    .putData("type", PushTypes.AUTHENTICATION.key)
                    .putData("auth_status", "success")
                    .setToken(registration.pushToken)
                    .build()
            try {
                FirebaseMessaging.getInstance().send(pushMessage)
            } catch (e: FirebaseMessagingException) {
                DebugPrinter.printNetwork("Unable to send firebase message")
            }
        }

        // Removed only after the notification attempt, whether or not it was sent.
        Registrations.delete(username)
    }
}
