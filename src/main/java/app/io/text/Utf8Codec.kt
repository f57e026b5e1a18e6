/*
 * Converts a code point index inside UTF-8 bytes into the matching UTF-16 char offset, and
 * provides hex digit helpers. utf8ToCharOffset delegates to countValidChars. That function decodes
 * one code point per loop step, rejects malformed or overlong sequences, surrogates and most
 * control characters, and stops once the target index is reached.
 */
package app.io.text

import l9.e_2
import l9.h_2

/**
 * Lowercase digits indexed by nibble value. getHexDigits returns this same array, not a copy, so a
 * write through it is seen by every caller.
 */
private val hexDigits = charArrayOf(
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
)

fun utf8ToCharOffset(bytes: ByteArray, codePointIndex: Int): Int {
    return countValidChars(bytes = bytes, codePointIndex = codePointIndex)
}

fun hexDigitValue(c: Char): Int = decodeHexDigit(c)

/**
 * Returns -1 when a code point before the target is invalid. For example, target 1 over bytes 61
 * C3 A9 counts 'a' as one char, then reaches the target at the second code point and returns 1.
 */
private fun countValidChars(bytes: ByteArray, codePointIndex: Int): Int {
    var byteIndex = 0
    var charCount = 0
    var currentCodePoint = 0
    val target = codePointIndex

    while (byteIndex < bytes.size) {
        val b0 = bytes[byteIndex].toInt()
        val decodedByte = when {
            b0 >= 0 -> {
                byteIndex++
                b0
            }
            b0 shr 5 == -2 -> { // 110xxxxx — 2-byte sequence
                if (bytes.size <= byteIndex + 1) {
                    // A sequence cut short by the array end, a bad continuation byte, or an
                    // out-of-range value ends the walk. The offset is still returned if the target
                    // is the code point starting here; otherwise the result is -1.
                    return if (currentCodePoint == target) charCount else -1
                }
                val b1 = bytes[byteIndex + 1].toInt()
                if (b1 and 0xc0 != 0x80) {
                    return if (currentCodePoint == target) charCount else -1
                }
                // b0 and b1 are sign-extended, so the shift leaves ones in the high bits; xor with
                // 0xf80 cancels them along with the marker bits. For example, C3 A9 gives 0xE9.
                val cp = b1 xor 0xf80 xor (b0 shl 6)
                // Values below 0x80 are overlong two-byte forms.
                if (cp < 0x80) {
                    return if (currentCodePoint == target) charCount else -1
                }
                byteIndex += 2
                cp
            }
            b0 shr 4 == -2 -> { // 1110xxxx — 3-byte sequence
                if (bytes.size <= byteIndex + 2) {
                    return if (currentCodePoint == target) charCount else -1
                }
                val b1 = bytes[byteIndex + 1].toInt()
                if (b1 and 0xc0 != 0x80) {
                    return if (currentCodePoint == target) charCount else -1
                }
                val b2 = bytes[byteIndex + 2].toInt()
                if (b2 and 0xc0 != 0x80) {
                    return if (currentCodePoint == target) charCount else -1
                }
                val cp = b2 xor 0xfffe1f80.toInt() xor (b1 shl 6) xor (b0 shl 12)
                when {
                    // Below 0x800 is an overlong three-byte form, and 0xD800..0xDFFF are
                    // surrogates, which UTF-8 must not encode.
                    cp < 0x800 -> return if (currentCodePoint == target) charCount else -1
                    cp in 0xd800..0xdfff -> return if (currentCodePoint == target) charCount else -1
                    else -> {}
                }
                byteIndex += 3
                cp
            }
            b0 shr 3 == -2 -> { // 11110xxx — 4-byte sequence
                if (bytes.size <= byteIndex + 3) {
                    return if (currentCodePoint == target) charCount else -1
                }
                val b1 = bytes[byteIndex + 1].toInt()
                if (b1 and 0xc0 != 0x80) {
                    return if (currentCodePoint == target) charCount else -1
                }
                val b2 = bytes[byteIndex + 2].toInt()
                if (b2 and 0xc0 != 0x80) {
                    return if (currentCodePoint == target) charCount else -1
                }
                val b3 = bytes[byteIndex + 3].toInt()
                if (b3 and 0xc0 != 0x80) {
                    return if (currentCodePoint == target) charCount else -1
                }
                val cp = b3 xor 0x381f80 xor (b2 shl 6) xor (b1 shl 12) xor (b0 shl 18)
                when {
                    // Only 0x10000..0x10FFFF outside the surrogate range is accepted for four
                    // bytes.
                    cp > 0x10ffff -> return if (currentCodePoint == target) charCount else -1
                    cp in 0xd800..0xdfff -> return if (currentCodePoint == target) charCount else -1
                    cp < 0x10000 -> return if (currentCodePoint == target) charCount else -1
                    else -> {}
                }
                byteIndex += 4
                cp
            }
            else -> {
                // Stray continuation bytes (10xxxxxx) and lead bytes 11111xxx match no branch
                // above.
                return if (currentCodePoint == target) charCount else -1
            }
        }

        // This check runs before the character filter below, so the target code point itself may
        // be a control character; only code points before it are filtered.
        if (currentCodePoint == target) return charCount
        currentCodePoint++
        // Control characters other than \n and \r, and U+FFFD, make the index invalid.
        if (decodedByte != '\n'.code && decodedByte != '\r'.code &&
            (decodedByte in 0..31 || decodedByte in 127..159) || decodedByte == 0xfffd
        ) {
            return -1
        }
        // Supplementary code points take a surrogate pair in UTF-16, so they count as 2 chars.
        charCount += if (decodedByte < 0x10000) 1 else 2
    }

    // The end is reached when the target is at or past the last code point, and the total is
    // returned in both cases. For example, bytes 61 C3 A9 give 2 for target 2 and also for target
    // 5.
    return charCount
}
fun h_2.commonWrite(buffer: e_2, offset: Int, byteCount: Int) {
  buffer.c(l(), offset, byteCount)
}

/**
 * Accepts either case, so 'C' gives 12. Any other character throws IllegalArgumentException, which
 * hexDigitValue passes on to its caller.
 */
private fun decodeHexDigit(c: Char): Int = when (c.code) {
    in '0'.code..'9'.code -> c.code - '0'.code
    in ('a').code..('f').code -> c.code - ('a').code + 10
    in ('A').code..('F').code -> c.code - ('A').code + 10
    else -> throw IllegalArgumentException("Unexpected hex digit: $c")
}

fun getHexDigits(): CharArray {
    return hexDigits
}
