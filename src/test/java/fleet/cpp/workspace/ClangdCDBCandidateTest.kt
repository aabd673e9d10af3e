/*
 * Checks that candidate compilation databases compare by file alone: an auto-detected and a
 * user-defined candidate for one file are equal, so three candidates over two files make a set of
 * two.
 */
package fleet.cpp.workspace

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProtocolPath
import kotlin.test.Test
import kotlin.test.assertEquals

class ClangdCDBCandidateTest {
  @Test
  fun candidatesOfOneFileAreEqual() {
    val file = FileAddress(HostId("local"), ProtocolPath("/project/compile_commands.json"))
    val other = FileAddress(HostId("local"), ProtocolPath("/other/compile_commands.json"))
    assertEquals<ClangdCDBCandidate>(ClangdCDBCandidate.AutoDetected(file), ClangdCDBCandidate.UserDefined(file))
    val candidates = setOf(ClangdCDBCandidate.AutoDetected(file), ClangdCDBCandidate.UserDefined(file),
                           ClangdCDBCandidate.UserDefined(other))
    assertEquals(2, candidates.size)
  }
}
