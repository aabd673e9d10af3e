// Stand-in for the host editor's API (fleet.workspace.lsp): the connection to a language server.
package fleet.workspace.lsp

import fleet.api.FileAddress
import fleet.api.nio
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

class LspConfigurationException(message: String) : Exception(message)

interface LspProgressReporter {
  fun updateLocalProgress(token: String, message: String, percentage: Int? = null)
}

fun FileAddress.uri(): String = path.nio.toUri().toString()

class LspLanguageClient(private val launcher: Launcher<out LanguageServer>) {
  fun newRequest() = Request()

  inner class Request {
    /** Runs [block] on the server's launcher and awaits what it answers. */
    suspend fun <T> sendAsync(name: String, block: (Launcher<out LanguageServer>) -> CompletableFuture<T>): T =
      block(launcher).await()
  }
}
