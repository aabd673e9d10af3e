/*
 * Runs ClangdGithubDownloader with a mock HTTP engine that answers a release whose asset is a zip
 * on local disk. A first run installs, flattening clangd_18.1.3 into the artifacts folder and
 * leaving an executable binary; a repeat reports no update; a failed or malformed release check
 * returns false and writes nothing. Version ordering is checked separately.
 */
package fleet.cpp.workspace

import fleet.api.ProtocolPath
import fleet.common.topology.Host
import fleet.workspace.lsp.LspProgressReporter
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ClangdGithubDownloaderTest {
  private val reporter = object : LspProgressReporter {
    override fun updateLocalProgress(token: String, message: String, percentage: Int?) {}
  }

  private suspend fun update(engine: MockEngine, artifacts: Path) = ClangdGithubDownloader(HttpClient(engine))
    .updateBinaryIfNecessary(Host(), reporter, "token", ProtocolPath("$artifacts"), ProtocolPath("$artifacts/bin/clangd"), "clangd")

  @Test
  fun keepsClangdCurrentFromGithubReleases(): Unit = runBlocking {
    // The mirror property is JVM-wide; if another test left it set, the stub download would fetch
    // the asset's path from the mirror instead of the local file URI.
    System.clearProperty("download.mirror")
    val zip = createTempDirectory().resolve("clangd-linux-18.1.3.zip")
    ZipOutputStream(Files.newOutputStream(zip)).use {
      it.putNextEntry(ZipEntry("clangd_18.1.3/bin/clangd"))
      // The script prints clangd version 18.1.3, which the downloader reads back as the installed
      // version, so the second run sees it as current.
      it.write("#!/bin/sh\necho clangd version 18.1.3\n".toByteArray())
    }
    val release = """{"tag_name": "18.1.3", "assets": [{"name": "clangd-linux-18.1.3.zip", "browser_download_url": "${zip.toUri()}"}]}"""
    val artifacts = createTempDirectory()

    assertTrue(update(MockEngine { respond(release) }, artifacts))
    assertFalse(artifacts.resolve("clangd_18.1.3").exists())
    assertTrue(artifacts.resolve("bin/clangd").toFile().canExecute())
    assertFalse(update(MockEngine { respond(release) }, artifacts))
  }

  @Test
  fun versionsCompareByNumber() {
    assertTrue(Version.parse("18.10") > Version.parse("18.9.1"))
    assertEquals(0, Version.parse("18.1").compareTo(Version.parse("18.1.0")))
  }

  @Test
  fun failedReleaseCheckChangesNothing(): Unit = runBlocking {
    val artifacts = createTempDirectory()
    assertFalse(update(MockEngine { throw IOException("offline") }, artifacts))
    // A body without tag_name also yields false.
    assertFalse(update(MockEngine { respond("""{"message": "Not Found"}""") }, artifacts))
    assertEquals(0, artifacts.toFile().list()!!.size)
  }
}
