package io

import com.google.gson.Gson

import unnamed.DebugPrinter

import utility.PushNotificationRequest

class PushRequest(private val request: PushNotificationRequest) {

    fun enque() {
        DebugPrinter.printNetwork("Enqueued new PushNotificationRequest")
        // An empty queue sends at once. Otherwise the request waits until a callback calls
        // sendNextPushNotification.
        synchronized(PushRequest.queue) {
            if (PushRequest.queue.size == 0) {
                DebugPrinter.printNetwork("Added request to empty queue")
                PushRequest.queue.add(this)
                PushRequest.sendHead()
            } else {
                DebugPrinter.printNetwork("Added request to filled queue")

                PushRequest.queue.add(this)
            }
        }
    }

    companion object {
        var queue: ArrayList<PushRequest> = arrayListOf()

        /**
         * Called by the callback of the head once it is answered: drops it and sends the next.
         */
        fun sendNextPushNotification() = synchronized(PushRequest.queue) {
            PushRequest.queue.removeFirstOrNull()
            sendHead()
        }

        // The head stays queued while it is in flight, so requests reach the push server one
        // after another.
        private fun sendHead() {
            DebugPrinter.printNetwork("Sending next push notification")
            PushRequest.queue.firstOrNull() ?: DebugPrinter.printNetwork("Empty Queue.")
            PushRequest.queue.firstOrNull()?.also {
                DebugPrinter.printNetwork("isJSON Object:" + it.toString())
                // Gson serializes this PushRequest's instance fields, so the payload is an object
                // with one "request" member.
                val jsonData = Gson().toJsonTree(it)
                DebugPrinter.printNetwork("JSON:" + jsonData.toString())
                val data = RequestHelper.getPushJsonClient().create(PushData::class.java)
                data.send(jsonData).enqueue(PushNotificationCallback())
            }
        }
    }

}
