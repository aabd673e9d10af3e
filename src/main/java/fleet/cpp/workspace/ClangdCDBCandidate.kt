/*
 * Wraps a compile-database file as auto-detected or user-defined. Equality and hashing use only
 * the file, so both kinds for one file compare equal.
 */
package fleet.cpp.workspace

import fleet.api.FileAddress

sealed class ClangdCDBCandidate(val file: FileAddress) {

  override fun equals(other: Any?): Boolean {
    return this === other || (other is ClangdCDBCandidate && file == other.file)
  }

  override fun hashCode(): Int {
    return file.hashCode()
  }

  class AutoDetected(file: FileAddress) : ClangdCDBCandidate(file)

  class UserDefined(file: FileAddress) : ClangdCDBCandidate(file)
}
