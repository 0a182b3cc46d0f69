/*
 * Holds one RSA key pair for the process, uses it to unwrap an AES key and nonce, and then
 * encrypts and decrypts payloads with AES-GCM under that pair. setup must run first to create the
 * pair. The Base64 public key is handed out, and the bytes later encrypted with it go to
 * generatePrivateKeyAndNonceFrom. Its result is passed as keyAndNonce to aesEncrypt and
 * aesDecrypt. All state lives in the companion object, so every caller shares the same key pair.
 */
package utility

import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import unnamed.DebugPrinter

class EncryptionManager {

    companion object {

        private const val KEY_SIZE: Int = 32

        /**
         * Shared by all callers; it is null until setup runs, and each later call to setup
         * replaces it with a fresh pair.
         */
        private var keyPair: KeyPair? = null
        var publicKeyString: String = ""
            get() {
                // Computed on every read from the current pair as the Base64 of the encoded public
                // key; it is empty until setup has run.
                return keyPair?.public?.let { Base64.getEncoder().encodeToString(it.encoded) } ?: ""
            }

        fun setup() {
            val generator = KeyPairGenerator.getInstance("RSA")
            generator.initialize(2048)
            keyPair = generator.genKeyPair()
        }

        private fun ByteArray.encryptRSA(key: Key) : ByteArray {
            val encryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            encryptCipher.init(Cipher.ENCRYPT_MODE, key)
            return encryptCipher.doFinal(this)
        }

        private fun ByteArray.decryptRSA(key: Key) : ByteArray {
            val decryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            decryptCipher.init(Cipher.DECRYPT_MODE, key)
            return decryptCipher.doFinal(this)
        }

        fun generatePrivateKeyAndNonceFrom(byteArray: ByteArray) : Pair<ByteArray, ByteArray> {
            // Requires setup to have run first, otherwise the !! throws a NullPointerException.
            val key = keyPair!!.private
            val decryptedData = byteArray.decryptRSA(key)

            // The first 16 bytes are the AES key, the remaining bytes the nonce
            val keyWithoutNonce = ByteArray(16)
            // The decrypted data must hold at least 16 bytes, or this size is negative and the
            // allocation throws; for 28 decrypted bytes the nonce gets the 12 bytes at positions
            // 16 to 27.
            val nonce = ByteArray(decryptedData.size - 16)
            for (i in 0..15) {
                keyWithoutNonce[i] = decryptedData[i]
            }
            for (i in 16 until decryptedData.size) {
                nonce[i-16] = decryptedData[i]
            }
            return Pair(keyWithoutNonce, nonce)
        }

        /**
         * Logs the nonce and the plaintext as hex before encrypting. With no key and nonce it
         * returns the input bytes unencrypted, so the result alone does not show whether
         * encryption happened.
         */
        fun aesEncrypt(bytes: ByteArray, keyAndNonce: Pair<ByteArray, ByteArray>? = null) : ByteArray { with(bytes) {
            DebugPrinter.printNetwork("Encrypting new data")
            DebugPrinter.printBytes("NONCE: ${keyAndNonce?.second?.toHexString()})")
            DebugPrinter.printBytes("${this.toHexString()})")

            if (keyAndNonce != null) {
                val result = this.aes(Cipher.ENCRYPT_MODE, keyAndNonce.first, keyAndNonce.second)
                DebugPrinter.printBytes("${result.toHexString()})")
                return result
            }
            else {
                DebugPrinter.printNetwork("Could not encrypt - missing key and nonce")
                return this
            }
        } }

        /**
         * Both sides must use the same key and nonce pair as aesEncrypt; a null pair returns the
         * bytes unchanged.
         */
        fun aesDecrypt(bytes: ByteArray, keyAndNonce: Pair<ByteArray, ByteArray>? = null) : ByteArray { with(bytes) {
            if (keyAndNonce != null) {
                return this.aes(Cipher.DECRYPT_MODE, keyAndNonce.first, keyAndNonce.second)
            }
            else {
                DebugPrinter.printNetwork("Could not decrypt - missing key and nonce")
                return this
            }
        } }

        /**
         * Uses GCM with a 128-bit tag: encrypting appends the 16-byte tag, so 10 input bytes give
         * 26 output bytes. Decrypting checks the tag and throws if the data, key or nonce do not
         * match.
         */
        private fun ByteArray.aes(mode: Int, key: ByteArray, iv: ByteArray?) : ByteArray {
            val skey = SecretKeySpec(key, "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            if (iv != null) {
                cipher.init(mode, skey, GCMParameterSpec(128, iv))
            } else {
                cipher.init(mode, skey)
            }
            // The buffer is sized by getOutputSize before any data is processed; update and then
            // doFinal write into it one after the other, starting at ctLength.
            val cipherText = ByteArray(cipher.getOutputSize(this.size))
            var ctLength = cipher.update(this, 0, this.size, cipherText, 0)
            ctLength += cipher.doFinal(cipherText, ctLength)
            return cipherText
        }
    }
}
