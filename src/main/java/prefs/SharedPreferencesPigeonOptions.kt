/*
 * Options with an optional fileKey, converted to and from a one-element list for the codec.
 * fromList reads index 0.
 */
package prefs

data class SharedPreferencesPigeonOptions (
  val fileKey: String? = null
)
 {
  fun toPigeonList(): List<Any?> {
    return listOf(
      fileKey,
    )
  }
  companion object {
    fun fromList(list: List<Any?>): SharedPreferencesPigeonOptions {
      val fileKey = list[0] as String?
      return SharedPreferencesPigeonOptions(fileKey)
    }
  }
}
