// Stand-in for clangd: the clangd build that answers these custom messages can't be had here. It
// preprocesses with the system's C preprocessor and keeps the notifications that it receives.
package clangd

import fleet.cpp.common.ClangPreprocessResult
import fleet.cpp.workspace.ClangdServer
import fleet.cpp.workspace.ReloadIndexParams
import fleet.workspace.lsp.LspLanguageClient
import java.net.URI
import java.nio.channels.Channels
import java.nio.channels.Pipe
import java.nio.file.Path
import java.util.Collections
import java.util.concurrent.CompletableFuture
import mu.KotlinLogging
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

private val logger = KotlinLogging.logger {}

internal class StandInClangd : ClangdServer {
  val received: MutableList<String> = Collections.synchronizedList(mutableListOf())

  override fun fleetPreprocessFile(params: TextDocumentIdentifier) = CompletableFuture.supplyAsync {
    val process = ProcessBuilder("cpp", "-P", Path.of(URI(params.uri)).toString()).start()
    val output = process.inputStream.bufferedReader().readText()
    val error = process.errorStream.bufferedReader().readText()
    if (process.waitFor() != 0) {
      throw ResponseErrorException(ResponseError(ResponseErrorCode.InternalError, error.trim(), null))
    }
    ClangPreprocessResult(output)
  }

  override fun notifyReloadGraph(params: TextDocumentIdentifier) = receive("clionReloadGraph ${params.uri}")

  override fun notifyReloadIndex(params: ReloadIndexParams) =
    receive("clionReloadIndex ${params.deletions.map { it.uri }} ${params.additions.uri}")

  override fun notifyIndexPartFinished(params: TextDocumentIdentifier) = receive("clionIndexPartFinished ${params.uri}")

  private fun receive(message: String) {
    logger.info { "Received $message" }
    received += message
  }

  /**
   * Answers initialize with no capabilities and, below, gives no text document or workspace
   * service, unlike clangd, which advertises and serves both.
   */
  override fun initialize(params: InitializeParams) = CompletableFuture.completedFuture(InitializeResult())

  override fun shutdown() = CompletableFuture.completedFuture<Any>(null)

  override fun exit() {}

  override fun getTextDocumentService(): TextDocumentService? = null

  override fun getWorkspaceService(): WorkspaceService? = null
}

/** Starts [server] in this process over pipes; the editor starts clangd as a process over stdio. */
internal fun startStandInClangd(server: StandInClangd): LspLanguageClient {
  val toServer = Pipe.open()
  val toClient = Pipe.open()
  LSPLauncher.createServerLauncher(server, Channels.newInputStream(toServer.source()), Channels.newOutputStream(toClient.sink()))
    .startListening()
  val launcher = Launcher.createLauncher(Any(), ClangdServer::class.java, Channels.newInputStream(toClient.source()),
                                         Channels.newOutputStream(toServer.sink()))
  launcher.startListening()
  return LspLanguageClient(launcher)
}
