/*
 * Forwards ClangdApi calls to a clangd language server as custom requests sent through the LSP
 * client. Each method opens a new request on the shared client and casts the launcher's remote
 * proxy to ClangdServer to make the call. String paths are turned into URIs on the configured host
 * before sending. preprocess returns the server's result, while the three notify methods return
 * Unit right after the call.
 */
package fleet.cpp.workspace

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.cpp.common.ClangPreprocessResult
import fleet.cpp.common.ClangdApi
import fleet.workspace.lsp.LspLanguageClient
import fleet.workspace.lsp.uri
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class ClangdApiImpl(
    private val hostId: HostId,
    private val lspClient: LspLanguageClient,
) : ClangdApi {

    /**
     * The string is parsed with local OS path syntax but bound to the hostId given at
     * construction, so the URI names that host.
     */
    private fun String.toUri(): String {
        return FileAddress(hostId, ProtocolPath.of(this, Os.local())).uri()
    }

    /**
     * Takes a FileAddress directly, so its URI is used as is, without the string conversion.
     */
    suspend fun preprocess(file: FileAddress): ClangPreprocessResult {
        return lspClient.newRequest()
            .sendAsync("fleetPreprocessFile") { launcher: Launcher<out LanguageServer> ->
                (launcher.remoteProxy as ClangdServer).fleetPreprocessFile(TextDocumentIdentifier(file.uri()))
            }
    }

    override suspend fun notifyLoadGraph(path: String) {
        lspClient.newRequest()
            .sendAsync("clionReloadGraph") { launcher: Launcher<out LanguageServer> ->
                (launcher.remoteProxy as ClangdServer).notifyReloadGraph(TextDocumentIdentifier(path.toUri()))
                // Completing with Unit right after the call means sendAsync does not wait for any
                // server reply.
                CompletableFuture.completedFuture(Unit)
            }
    }

    override suspend fun notifyLoadIndex(deletedPaths: List<String>, symbolsDirPath: String) {
        lspClient.newRequest()
            .sendAsync("clionReloadIndex") { launcher: Launcher<out LanguageServer> ->
                val deletions = deletedPaths.map { TextDocumentIdentifier(it.toUri()) }
                // Any number of deleted paths goes with exactly one symbols directory; an empty
                // deletedPaths yields an empty deletion list.
                val additions = TextDocumentIdentifier(symbolsDirPath.toUri())
                (launcher.remoteProxy as ClangdServer).notifyReloadIndex(ReloadIndexParams(deletions, additions))
                CompletableFuture.completedFuture(Unit)
            }
    }

    override suspend fun notifyIndexPartFinished(path: String) {
        lspClient.newRequest()
            .sendAsync("clionIndexPartFinished") { launcher: Launcher<out LanguageServer> ->
                (launcher.remoteProxy as ClangdServer).notifyIndexPartFinished(TextDocumentIdentifier(path.toUri()))
                CompletableFuture.completedFuture(Unit)
            }
    }
}
