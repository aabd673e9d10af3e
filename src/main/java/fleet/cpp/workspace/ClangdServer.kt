/*
 * Declares clangd's JSON-RPC surface: the standard LanguageServer methods plus one request and
 * three notifications. Their wire names come from the lsp4j annotations, so a remote proxy of this
 * interface sends exactly those method names. Only the request returns a future; notifications get
 * no answer.
 */
package fleet.cpp.workspace

import fleet.cpp.common.ClangPreprocessResult
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.services.LanguageServer

/** clangd with the custom messages that ClangdApiImpl sends. */
internal interface ClangdServer : LanguageServer {
  @JsonRequest("fleetPreprocessFile")
  fun fleetPreprocessFile(params: TextDocumentIdentifier): CompletableFuture<ClangPreprocessResult>

  @JsonNotification("clionReloadGraph")
  fun notifyReloadGraph(params: TextDocumentIdentifier)

  @JsonNotification("clionReloadIndex")
  fun notifyReloadIndex(params: ReloadIndexParams)

  @JsonNotification("clionIndexPartFinished")
  fun notifyIndexPartFinished(params: TextDocumentIdentifier)
}

internal class ReloadIndexParams(val deletions: List<TextDocumentIdentifier>, val additions: TextDocumentIdentifier)
