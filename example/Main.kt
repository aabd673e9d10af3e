// Plays the editor that loads this code: creates the real classes with the stand-ins, calls them
// with the command line's arguments and prints what comes back.
import clangd.StandInClangd
import clangd.startStandInClangd
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.common.topology.Host
import fleet.cpp.workspace.ClangdApiImpl
import fleet.cpp.workspace.ClangdCDBCandidate
import fleet.cpp.workspace.ClangdGithubDownloader
import fleet.cpp.workspace.ClangdMavenDownloader
import fleet.workspace.lsp.LspProgressReporter
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.encodedPath
import io.ktor.http.takeFrom
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>): Unit = runBlocking {
  val reporter = object : LspProgressReporter {
    override fun updateLocalProgress(token: String, message: String, percentage: Int?) =
      println("$message ${percentage ?: ""}")
  }
  val hostId = HostId("local")
  // Each argument is resolved against the working directory, so a relative DIR or FILE becomes an
  // absolute ProtocolPath before it reaches the downloaders or the server.
  fun path(name: String) = ProtocolPath(File(name).absolutePath)
  try {
    // If a mode gets too few arguments, indexing args throws ArrayIndexOutOfBoundsException, which
    // the catch below prints like any other failure.
    when (args.firstOrNull()) {
      "maven" -> ClangdMavenDownloader(Host(), args[1])
        .updateBinaryIfNecessary("clangd", reporter, path(args[2]), path("${args[2]}/bin/clangd"), "clangd")
      "github" -> HttpClient(Java).use { client ->
        val mirror = System.getProperty("download.mirror")
        // With the download.mirror property set, every request goes to the mirror, trailing
        // slashes trimmed, followed by the request's encoded path: mirror M/ and path /x/y give
        // M/x/y.
        if (mirror != null) client.plugin(HttpSend).intercept { request ->
          request.url.takeFrom(mirror.trimEnd('/') + request.url.encodedPath)
          // The interceptor must pass the rewritten request on and return the resulting call.
          execute(request)
        }
        val updated = ClangdGithubDownloader(client)
          .updateBinaryIfNecessary(Host(), reporter, "clangd", path(args[1]), path("${args[1]}/bin/clangd"), "clangd")
        println(if (updated) "clangd updated" else "clangd not updated")
      }
      "lsp" -> {
        val server = StandInClangd()
        val api = ClangdApiImpl(hostId, startStandInClangd(server))
        api.notifyLoadGraph(args[2])
        // Arguments from the sixth on are deleted paths; with exactly five arguments the list is
        // empty.
        api.notifyLoadIndex(args.drop(5), args[4])
        api.notifyIndexPartFinished(args[3])
        val result = api.preprocess(FileAddress(hostId, path(args[1])))
        // The notifications were read from the pipe before the preprocess request, so once its
        // answer is back they are already in received.
        server.received.forEach(::println)
        println(result.text)
      }
      "cdb" -> args.drop(1).map { FileAddress(hostId, path(it)) }
        .flatMap { listOf(ClangdCDBCandidate.AutoDetected(it), ClangdCDBCandidate.UserDefined(it)) }
        .toSet().forEach { println(it.file.path) }
      else -> error("Usage: maven VERSION DIR | github DIR | lsp FILE GRAPH PART SYMBOLS_DIR [DELETED...] | cdb FILE...")
    }
  }
  catch (e: Exception) {
    println(e.message)
    exitProcess(1)
  }
  // Otherwise lsp4j's listener threads, started in lsp mode, would keep the process alive after
  // main returns.
  exitProcess(0)
}
