/*
 * Byte helpers: big-endian numbers to bytes, and bytes to lowercase hex.
 */
package utility

import java.nio.ByteBuffer

/**
 * Big-endian bytes, as EncryptedStreamBuffer reads them.
 */
fun Int.toByteArray(): ByteArray = ByteBuffer.allocate(4).putInt(this).array()

fun Short.toByteArray(): ByteArray = ByteBuffer.allocate(2).putShort(this).array()

/**
 * Each byte gives two hex digits; for example, [-1, 10] gives "ff0a".
 */
fun ByteArray.toHexString(): String = joinToString("") { String.format("%02x", it) }
