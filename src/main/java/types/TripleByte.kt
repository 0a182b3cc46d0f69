/*
 * Stores a 24-bit integer as three big-endian bytes, written by the member extension toTriple and
 * read back by toInt.
 */
package types

class TripleByte {
	private val bytes = ByteArray(3)

	// Big-endian 24-bit encoding of the receiver
	fun Int.toTriple(): TripleByte {
		val tb = TripleByte()
		tb.bytes[0] = (this ushr 16).toByte()
		tb.bytes[1] = (this ushr 8).toByte()
		tb.bytes[2] = (this ushr 0).toByte()
		return tb
	}

	fun toInt(): Int {
		// Byte 0 is left unmasked, so its sign carries over: FF FF FF gives -1 and 7F FF FF gives
		// 8388607.
		var s: Int = (bytes[0].toInt() shl 16)
		s += ((bytes[1].toInt() and 0xFF) shl 8)
		s += (bytes[2].toInt() and 0xFF)
		return s
	}
}
