/*
 * Registers a user from a decrypted payload of the form token,username. It records the token under
 * that username in Registrations and creates the Users entry. Payloads without a comma are only
 * logged.
 */
package tcp.tcpMessageReader

import database.models.Registrations
import database.models.Users

import java.io.DataInputStream

import tcp.TCPMessageHeader
import tcp.protocols.TCPMessageReader

import unnamed.DebugPrinter

import utility.EncryptedStreamBuffer

class AuthenticationReader : TCPMessageReader {
    override fun read(
        header: TCPMessageHeader,
        inputStream: DataInputStream,
        keyAndNonce: Pair<ByteArray, ByteArray>?
    ) {
        val encryptedStreamBuffer = EncryptedStreamBuffer(inputStream, header, keyAndNonce)
        val dataString = encryptedStreamBuffer.readString()
        if (dataString.contains(",")) {
            // Only the first two fields are read, so "t,alice,x" registers alice with token t and
            // drops x.
            val splittedString = dataString.split(",")
            val username = splittedString[1]
            val token = splittedString[0]
            Registrations.add(username, token)
            Users.create(username)
            DebugPrinter.printNetwork(dataString)
            DebugPrinter.printNetwork("Registered new user for Mojang-verification")
        } else {
            DebugPrinter.printNetwork("Invalid AuthReader payload: $dataString")
        }
    }
}
