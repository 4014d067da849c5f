/*
 * Checks OptionsCodec by encoding and then decoding options objects mixed with standard values,
 * and checks that an options tag followed by something other than a list decodes to null.
 */
package prefs

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OptionsCodecTest {
    private fun roundTrip(value: Any?) = OptionsCodec.decodeMessage(OptionsCodec.encodeMessage(value))

    @Test
    fun roundTripsOptionsAndPlainValues() {
        val value = listOf(
            SharedPreferencesPigeonOptions("prefs"), SharedPreferencesPigeonOptions(), null, true, false,
            7, 1L shl 40, 2.5, "é".repeat(300), mapOf("k" to listOf(-1, "v"))
        )
        assertEquals(value, roundTrip(value))
        // Arrays compare by identity in equals, so the byte array gets its own assertArrayEquals.
        assertArrayEquals(byteArrayOf(1, 2, 3), roundTrip(byteArrayOf(1, 2, 3)) as ByteArray)
    }

    @Test
    fun optionsTagWithoutListDecodesToNull() {
        // -128 is the unsigned tag 128, followed here by the string "a" (type 7, size 1) instead
        // of a list.
        assertNull(OptionsCodec.decodeMessage(ByteBuffer.wrap(byteArrayOf(-128, 7, 1, 'a'.code.toByte()))))
    }
}
