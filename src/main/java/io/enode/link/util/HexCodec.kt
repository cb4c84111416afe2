/*
 * Converts bytes to and from lowercase two-digit hex, for example the bytes 10 and -1 to "0aff"
 * and back.
 */
package io.enode.link.util

abstract class HexCodec {
  companion object {
    fun toHexString(data: ByteArray): String {
      return data.joinToString(separator = "") { b ->
        "%02x".format(b)
      }
    }

    fun fromHexString(data: String): ByteArray {
      val array = ByteArray(data.length / 2)

      for (index in array.indices) {
        val startIdx = index * 2
        // An odd trailing character is dropped, and a non-hex pair throws.
        val n = data.substring(startIdx, startIdx + 2).toInt(16)
        array[index] = n.toByte()
      }

      return array
    }
  }
}
