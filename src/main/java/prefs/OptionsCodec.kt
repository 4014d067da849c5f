/*
 * Extends Flutter's standard message codec with type tag 128 for SharedPreferencesPigeonOptions.
 * writeValue emits the tag and then the options as a list, and readValueOfType rebuilds them from
 * that list.
 */
package prefs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import io.flutter.plugin.common.StandardMessageCodec

object OptionsCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      // If the value after the tag is not a list, null is returned.
      128.toByte() -> {SharedPreferencesPigeonOptions.fromList(readValue(buffer) as? List<Any?> ?: return null)
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is SharedPreferencesPigeonOptions -> {
        stream.write(128)
        writeValue(stream, value.toPigeonList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
