/*
 * Each extension turns a value into bytes and passes them through EncryptionManager.aesEncrypt
 * when keyAndNonce is non-null. When it is null, the plain bytes come back unchanged. Each call
 * also logs the key pair through DebugPrinter.printNetwork.
 */
package utility

import kotlin.text.Charsets

import unnamed.DebugPrinter

/**
 * A file containing all extension functions for all types to convert them into a encrypted bytearray
 */

fun Short.encrypted(keyAndNonce: Pair<ByteArray,ByteArray>?): ByteArray {
    DebugPrinter.printNetwork("Encrypting short with key $keyAndNonce")
    return this.toByteArray().let {
        if (keyAndNonce != null)
            EncryptionManager.aesEncrypt(it,keyAndNonce)
        else
            it
    }
}

fun BooleanArray.encrypted(keyAndNonce: Pair<ByteArray,ByteArray>?): ByteArray {
    DebugPrinter.printNetwork("Encrypting booleanarray with key $keyAndNonce")
    // Each element becomes one byte, so [true, false, true] gives 01 00 01.
    return this.map { if (it) 1.toByte() else 0.toByte() }.toByteArray().let {
        if (keyAndNonce != null)
            EncryptionManager.aesEncrypt(it,keyAndNonce)
        else
            it
    }
}

fun Boolean.encrypted(keyAndNonce: Pair<ByteArray,ByteArray>?): ByteArray {
    DebugPrinter.printNetwork("Encrypting boolean with key $keyAndNonce")
    // A single 1 or 0 byte matches readBoolean, which treats only 1 as true.
    return (byteArrayOf(if (this) 1.toByte() else 0.toByte())).let {
        if (keyAndNonce != null)
            EncryptionManager.aesEncrypt(it,keyAndNonce)
        else
            it
    }
}

fun ByteArray.encrypted(keyAndNonce: Pair<ByteArray,ByteArray>?): ByteArray {
    DebugPrinter.printNetwork("Encrypting ByteArray with key $keyAndNonce")

    // With a null key, the receiver array itself is returned rather than a copy.
    return this.let {
        if (keyAndNonce != null)
            EncryptionManager.aesEncrypt(it,keyAndNonce)
        else
            it
    }
}

fun Byte.encrypted(keyAndNonce: Pair<ByteArray,ByteArray>?): ByteArray {
    DebugPrinter.printNetwork("Encrypting byte with key $keyAndNonce")
    return byteArrayOf(this).let {
        if (keyAndNonce != null)
            EncryptionManager.aesEncrypt(it,keyAndNonce)
        else
            it
    }
}

fun Int.encrypted(keyAndNonce: Pair<ByteArray,ByteArray>?): ByteArray {
    DebugPrinter.printNetwork("Encrypting int with key $keyAndNonce")
    return this.toByteArray().let {
        if (keyAndNonce != null)
            EncryptionManager.aesEncrypt(it,keyAndNonce)
        else
            it
    }
}

fun IntArray.encrypted(keyAndNonce: Pair<ByteArray,ByteArray>?): ByteArray {
    DebugPrinter.printNetwork("Encrypting int array with key $keyAndNonce")
    val list: MutableList<Byte> = mutableListOf()
    // The elements' bytes are concatenated in array order, then encrypted as one block rather than
    // element by element.
    this.forEach {
        list.addAll(it.toByteArray().toList())
    }

    return list.toByteArray().let {
        if (keyAndNonce != null)
            EncryptionManager.aesEncrypt(it,keyAndNonce)
        else
            it
    }
}

fun String.encrypted(keyAndNonce: Pair<ByteArray,ByteArray>?): ByteArray {
    DebugPrinter.printNetwork("Encrypting string with key $keyAndNonce")
    // Java's UTF_16 encoder prepends a big-endian byte-order mark, so "A" becomes FE FF 00 41
    // before encryption, which readString's UTF_16 decode accepts.
    return this.toByteArray(Charsets.UTF_16).let {
        if (keyAndNonce != null)
            EncryptionManager.aesEncrypt(it,keyAndNonce)
        else
            it
    }
}
