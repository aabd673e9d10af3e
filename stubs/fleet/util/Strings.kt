// Stand-in for the host editor's API (fleet.util).
package fleet.util

fun ByteArray.decodeToStringUtf8() = toString(Charsets.UTF_8)

fun String.encodeToByteArrayUtf8() = toByteArray(Charsets.UTF_8)
