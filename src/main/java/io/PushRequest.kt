package io

import com.google.gson.Gson

import unnamed.DebugPrinter

import utility.PushNotificationRequest

class PushRequest(private val request: PushNotificationRequest) {

    fun enque() {
        DebugPrinter.printNetwork("Enqueued new PushNotificationRequest")
        // An empty queue sends at once. Otherwise the request waits until a callback calls
        // sendNextPushNotification.
        if (PushRequest.queue.size == 0) {
            DebugPrinter.printNetwork("Added request to empty queue")
            PushRequest.queue.add(this)
            PushRequest.sendNextPushNotification()
        } else {
            DebugPrinter.printNetwork("Added request to filled queue")

            PushRequest.queue.add(this)
        }
    }

    companion object {
        var queue: ArrayList<PushRequest> = arrayListOf()

        fun sendNextPushNotification() {
            DebugPrinter.printNetwork("Sending next push notification")
            PushRequest.queue.firstOrNull() ?: DebugPrinter.printNetwork("Empty Queue.")
            PushRequest.queue.firstOrNull()?.also {
                DebugPrinter.printNetwork("isJSON Object:" + it.toString())
                // Gson serializes this PushRequest's instance fields, so the payload is an object
                // with one "request" member.
                val jsonData = Gson().toJsonTree(it)
                DebugPrinter.printNetwork("JSON:" + jsonData.toString())
                val data = RequestHelper.getPushJsonClient().create(PushData::class.java)
                data.validate(jsonData).enqueue(PushNotificationCallback())
                // The head is removed right after the asynchronous enqueue, before its callback
                // fires.
                PushRequest.queue.removeAt(0)
            }
        }
    }

}
