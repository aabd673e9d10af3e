/*
 * Splits dotted text into integers and orders versions part by part, a missing part counting as 0:
 * 18.1 equals 18.1.0, and 18.10 outranks 18.9.1. Non-numeric parts make parse throw.
 */
package fleet.cpp.workspace

/** A dotted version number such as 18.1.3. */
internal class Version(private val parts: List<Int>) : Comparable<Version> {
  override fun compareTo(other: Version): Int {
    for (i in 0 until maxOf(parts.size, other.parts.size)) {
      val result = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
      if (result != 0) return result
    }
    return 0
  }

  override fun toString() = parts.joinToString(".")

  companion object {
    fun parse(text: String) = Version(text.split('.').map { it.toInt() })
  }
}

internal class VersionInfo<V>(val latestVersion: V, val urls: Map<String, String>)
