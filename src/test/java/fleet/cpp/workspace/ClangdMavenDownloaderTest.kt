/*
 * Runs ClangdMavenDownloader against a local HTTP server on a free port, reached through the
 * download.mirror property, which serves tar.gz archives from a temporary folder and records each
 * requested file name. In order it checks: a first install fetches once, writes the version to
 * bin/version.txt, leaves an executable binary and deletes the downloaded archive; the same
 * version is not fetched again; a version with no archive fails with LspConfigurationException;
 * LATEST is not refetched while version.txt is fresh, but is once that file is 25 hours old.
 */
package fleet.cpp.workspace

import com.sun.net.httpserver.HttpServer
import fleet.api.ProtocolPath
import fleet.common.topology.Host
import fleet.workspace.lsp.LspConfigurationException
import fleet.workspace.lsp.LspProgressReporter
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import kotlin.io.path.createTempDirectory
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream

class ClangdMavenDownloaderTest {
  private val arch = if (System.getProperty("os.arch") in setOf("aarch64", "arm64", "arm")) "aarch64" else "x64"
  private val mirror = createTempDirectory()
  private val requested = mutableListOf<String>()

  /**
   * On x64, archive("18.1.3") is clangd-18.1.3-linux-x64.tar.gz.
   */
  private fun archive(version: String) = "clangd-$version-linux-$arch.tar.gz"

  private fun writeArchive(version: String) {
    TarArchiveOutputStream(GzipCompressorOutputStream(Files.newOutputStream(mirror.resolve(archive(version))))).use {
      val bytes = "#!/bin/sh\n".toByteArray()
      // The entry size must be set first; commons-compress rejects writing more bytes than the
      // header declares.
      it.putArchiveEntry(TarArchiveEntry("bin/clangd").apply { size = bytes.size.toLong() })
      it.write(bytes)
      it.closeArchiveEntry()
    }
  }

  @Test
  fun keepsClangdCurrentFromTheMavenRepository(): Unit = runBlocking {
    // Serves the mirror's archives by file name, whatever the folder of the URL
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      val file = mirror.resolve(exchange.requestURI.path.substringAfterLast('/'))
      requested += file.fileName.toString()
      if (Files.exists(file)) {
        exchange.sendResponseHeaders(200, Files.size(file))
        Files.copy(file, exchange.responseBody)
      }
      else exchange.sendResponseHeaders(404, -1)
      exchange.close()
    }
    server.start()
    // The server was bound to port 0, so the system picked a free port, read back here.
    System.setProperty("download.mirror", "http://127.0.0.1:${server.address.port}")
    val artifacts = createTempDirectory()
    val binary = artifacts.resolve("bin/clangd")
    val versionFile = artifacts.resolve("bin/version.txt")
    val reporter = object : LspProgressReporter {
      override fun updateLocalProgress(token: String, message: String, percentage: Int?) {}
    }
    suspend fun update(version: String) = ClangdMavenDownloader(Host(), version)
      .updateBinaryIfNecessary("token", reporter, ProtocolPath("$artifacts"), ProtocolPath("$binary"), "clangd")
    try {
      writeArchive("18.1.3")
      update("18.1.3")
      assertEquals(listOf(archive("18.1.3")), requested)
      assertEquals("18.1.3", versionFile.readText())
      assertTrue(binary.toFile().canExecute())
      // The downloaded archive, in a temporary folder of its own, is deleted
      assertTrue(File(System.getProperty("java.io.tmpdir")).walk().maxDepth(2).none {
        it.name == archive("18.1.3") && it.parentFile.name.startsWith("download")
      })

      update("18.1.3")
      assertEquals(1, requested.size)

      // No 19.0.0 archive is served; the 404 request still counts, which makes requested two.
      assertFailsWith<LspConfigurationException> { update("19.0.0") }

      versionFile.writeText("LATEST")
      update("LATEST")
      // Still two: a version.txt just written with LATEST counts as current.
      assertEquals(2, requested.size)

      writeArchive("LATEST")
      // 25 hours back, that is 90,000,000 ms before now.
      Files.setLastModifiedTime(versionFile, FileTime.fromMillis(System.currentTimeMillis() - 25 * 3600 * 1000))
      update("LATEST")
      assertEquals(archive("LATEST"), requested.last())
      assertEquals("LATEST", versionFile.readText())
    }
    finally {
      // Cleared so that other tests in the same JVM download directly.
      System.clearProperty("download.mirror")
      server.stop(0)
    }
  }
}
