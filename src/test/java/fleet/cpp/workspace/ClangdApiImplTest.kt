/*
 * Connects ClangdApiImpl to StandInClangd over in-process pipes and checks what arrives: each
 * notification in order, with paths as file URIs and deletions as a list. It then checks that a
 * preprocess request returns the macro-expanded source and that a missing file makes the request
 * fail with ResponseErrorException.
 */
package fleet.cpp.workspace

import clangd.StandInClangd
import clangd.startStandInClangd
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProtocolPath
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

class ClangdApiImplTest {
  @Test
  fun messagesReachClangd(): Unit = runBlocking {
    val server = StandInClangd()
    val hostId = HostId("local")
    val api = ClangdApiImpl(hostId, startStandInClangd(server))
    val dir = createTempDirectory()
    val file = dir.resolve("a.cpp").apply { writeText("#define ANSWER 42\nint answer = ANSWER;\n") }

    api.notifyLoadGraph("$dir/graph")
    api.notifyLoadIndex(listOf("$dir/a.idx", "$dir/b.idx"), "$dir/symbols")
    api.notifyLoadIndex(emptyList(), "$dir/symbols")
    api.notifyIndexPartFinished("$dir/part")
    // Trimmed so blank lines and the final newline in the preprocessor's output don't matter.
    assertEquals("int answer = 42;", api.preprocess(FileAddress(hostId, ProtocolPath("$file"))).text.trim())
    // Checked after the awaited request, by which point the earlier notifications have been
    // handled.
    assertEquals(listOf("clionReloadGraph file://$dir/graph",
                        "clionReloadIndex [file://$dir/a.idx, file://$dir/b.idx] file://$dir/symbols",
                        "clionReloadIndex [] file://$dir/symbols",
                        "clionIndexPartFinished file://$dir/part"), server.received)

    assertFailsWith<ResponseErrorException> { api.preprocess(FileAddress(hostId, ProtocolPath("$dir/missing.cpp"))) }
  }
}
