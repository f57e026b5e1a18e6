/*
 * Holds a shared byte table built from the lowercase hex alphabet. Also adds an e_2 line reader
 * that drops byte 13 (carriage return) when it sits just before the limit.
 */
package app.io.text

import l9.b_2
import l9.e_2

private val hexBytes: ByteArray = b_2.a("0123456789abcdef")

fun getHexBytes(): ByteArray {
    return hexBytes
}

fun e_2.readUtf8Line(limit: Long): String {
  return when {
    // The limit > 0 guard keeps limit - 1 from going negative. On a match, the string is one byte
    // shorter and b receives 2 instead of 1.
    limit > 0L && l0(limit - 1L) == 13.toByte() -> {
      val result = s0(limit - 1L)
      b(2L)
      result
    }
    else -> {
      val result = s0(limit)
      b(1L)
      result
    }
  }
}
