/*
 * Handles the push server's reply to the in-flight head request. It logs the outcome and then
 * calls PushRequest.sendNextPushNotification, which drops that head and sends the next one.
 */
package io

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import unnamed.DebugPrinter

class PushNotificationCallback : Callback<PushNotificationServerResponse> {
    override fun onFailure(call: Call<PushNotificationServerResponse>, t: Throwable) {
        DebugPrinter.printNetwork(t.message ?: "npe")
        DebugPrinter.printNetwork(t.toString())
        DebugPrinter.printNetwork("Failed to send request")
        // A failure advances the queue too, so later requests are not stalled. The failed request
        // is not retried.
        PushRequest.sendNextPushNotification()
    }

    override fun onResponse(
        call: Call<PushNotificationServerResponse>,
        response: Response<PushNotificationServerResponse>
    ) {

        if (response.isSuccessful) {
            DebugPrinter.printNetwork("Send request")
        } else {
            // errorBody may be null, hence the safe call.
            DebugPrinter.printNetwork("Not successful: ${response.errorBody()?.string()}")
            DebugPrinter.printNetwork("Not successful 2: ${response.message()}")

        }

        PushRequest.sendNextPushNotification()
    }
}
