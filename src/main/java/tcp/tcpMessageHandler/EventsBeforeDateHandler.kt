/*
 * Answers a request for a batch of events older than a given time and streams them back one per
 * write call. read loads the matching events into a queue and primes the first one, so it must run
 * before the first write; each later write sends the current event and moves to the next,
 * rebuilding the header every time.
 */
package tcp.tcpMessageHandler

import database.models.Event
import database.models.Events

import java.io.DataInputStream
import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageHandler

import unnamed.DebugPrinter

import utility.EncryptedStreamBuffer
import utility.encrypted

class EventsBeforeDateHandler: TCPMessageHandler {
    private var events = arrayListOf<Event>()
    private var currentEvent: Event? = null

    private val charset = Charsets.UTF_16
    override var header: TCPMessageHeader = TCPMessageHeader.shortHeader(ExternalOpCode.Out.NEW_EVENT_REPLY.code)
    /**
     * Pops the head of the queue into currentEvent and rebuilds the header with the byte length of
     * its UTF-16 text, or 0 when the queue is empty; the byte order mark counts too, so "abc"
     * gives 8 bytes.
     */
    private fun setNextEvent() {
        val nextEvent = events.firstOrNull()
        DebugPrinter.printNetwork("Set event: ${nextEvent?.id}")
        if(nextEvent != null) {
            events.removeAt(0)
        }
        currentEvent = nextEvent
        header = TCPMessageHeader.shortHeader(ExternalOpCode.Out.NEW_EVENT_REPLY.code, (currentEvent?.stringToSend()?.toByteArray(charset = charset)?.size ?: 0).toShort())
    }
    /**
     * @return true if an event was written, as more may follow
     */
    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        // The payload size is reset here to the encrypted length, replacing the plain length set
        // in setNextEvent.
        currentEvent?.stringToSend()?.toByteArray(charset)?.let {
            DebugPrinter.printNetwork("Writing event: ${currentEvent?.text}")

            val payload = it.encrypted(keyAndNonce)
            header.payloadSize = payload.size
            header.writeSelfTo(outputStream)
            outputStream.write(payload)
        }

        // Returning true after a send asks the caller to write again; once currentEvent is null,
        // nothing is written and false ends the stream.
        if(currentEvent != null) {
            setNextEvent()
            return true
        }
        return false
    }

    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
        val encryptedStreamBuffer = EncryptedStreamBuffer(inputStream = inputStream, header = header, keyAndNonce = keyAndNonce)
        val numberOfEvents = encryptedStreamBuffer.readByte()
        DebugPrinter.printNetwork("Requested number of events: $numberOfEvents")
        val date = encryptedStreamBuffer.readInt()
        DebugPrinter.printNetwork("Before $date")
        // The received integer is scaled by 1000 as a Long, so 1000 becomes 1000000, and the Long
        // multiply avoids Int overflow.
        DebugPrinter.printNetwork("Date: ${date * 1000L}")
        Events.getEventsBeforeDate(numberOfEvents.toInt(), date * 1000L)?.let {
            DebugPrinter.printNetwork("NumberOfEvents: ${it.size}")
            if(it.isNotEmpty()) {
                events = arrayListOf()
                if(it.size == 1) {
                    events.add(it[0])
                } else {
                    events.addAll(it)
                }
            }
        }
        setNextEvent()
    }
    override val supportsEncryption: Boolean
        get() = true
}
