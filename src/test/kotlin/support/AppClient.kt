package support

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Plays the phone app: the client half of the framing, the key exchange and AES-GCM.
 */
class AppClient(port: Int) : AutoCloseable {
    class Message(val opCode: Int, val payload: ByteArray) {
        val text get() = String(payload, Charsets.UTF_16)
        val bool get() = payload.single() == 1.toByte()
    }

    private val socket = Socket("127.0.0.1", port).apply { soTimeout = 10_000 }
    private val input = DataInputStream(socket.getInputStream())
    private val output = DataOutputStream(socket.getOutputStream())
    private var key: ByteArray? = null
    private var nonce: ByteArray? = null
    /** Messages read while waiting for another opcode. */
    val received = mutableListOf<Message>()

    fun sendRaw(opCode: Int, payload: ByteArray, totalLength: Int = payload.size + 4) {
        output.writeByte(opCode)
        output.writeByte(4)
        output.writeShort(totalLength)
        output.write(payload)
        output.flush()
    }

    /** An empty payload goes out empty, as the app sends requests without data. */
    fun send(opCode: Int, payload: ByteArray = ByteArray(0)) = sendRaw(opCode, if (key == null || payload.isEmpty()) payload else aes(Cipher.ENCRYPT_MODE, payload))

    fun sendString(opCode: Int, text: String) = send(opCode, text.toByteArray(Charsets.UTF_16))

    fun sendUtf8(opCode: Int, text: String) = send(opCode, text.toByteArray(Charsets.UTF_8))

    /** Reads one message; the payload is decrypted once a key is set and the message has one. */
    fun read(): Message {
        val opCode = input.readByte().toInt()
        val headerLength = input.readByte()
        val payload = ByteArray(input.readShort() - headerLength)
        input.readFully(payload)
        val plain = if (key != null && payload.isNotEmpty() && opCode != 100 && opCode != 127) aes(Cipher.DECRYPT_MODE, payload) else payload
        return Message(opCode, plain)
    }

    /** Reads until a message with this opcode arrives, keeping the others in received. */
    fun expect(opCode: Int): Message {
        received.firstOrNull { it.opCode == opCode }?.let { received.remove(it); return it }
        while (true) {
            val message = read()
            if (message.opCode == opCode) return message
            received.add(message)
        }
    }

    /** True when the server closed the connection before anything else arrived. */
    fun isClosedByServer(): Boolean = try {
        input.readByte(); false
    } catch (e: java.io.IOException) {
        true
    }

    fun exchangeKeys() {
        send(99)
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(expect(127).text)))
        val aesKey = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val aesNonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, publicKey) }
        send(98, rsa.doFinal(aesKey + aesNonce))
        expect(126)
        key = aesKey
        nonce = aesNonce
    }

    /** Signs in; returns the AUTH_TOKEN_REPLY. */
    fun signIn(username: String, token: String): Boolean {
        sendString(97, "$username,$token")
        return expect(125).bool
    }

    private fun aes(mode: Int, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return cipher.doFinal(data)
    }

    override fun close() = socket.close()
}
