/*
 * Keeps a clangd binary matching a required version. needUpdate compares the required version with
 * a version.txt file beside the binary. When the binary is out of date, downloadFromMaven fetches
 * a tar.gz built for the host platform and extracts it into the artifacts directory. It then
 * records the version, deletes the archive and marks the binary executable. Progress goes to the
 * reporter under the caller's token, and failures or timeouts surface as
 * LspConfigurationException.
 */
package fleet.cpp.workspace

import fleet.api.Arch
import fleet.api.Checksum
import fleet.api.DownloadResult
import fleet.api.ExtractResult
import fleet.api.ExtractionMode
import fleet.api.FsApi
import fleet.api.OpenMode
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.fileAttributesOrNull
import fleet.api.readFile
import fleet.api.unwrap
import fleet.api.writeFile
import fleet.common.topology.Host
import fleet.util.decodeToStringUtf8
import fleet.util.encodeToByteArrayUtf8
import fleet.workspace.lsp.LspConfigurationException
import fleet.workspace.lsp.LspProgressReporter

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.lastOrNull
import kotlinx.coroutines.flow.map
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

internal class ClangdMavenDownloader(val host: Host, val requiredVersion: String) {
  private val URL = "https://cache-redirector.jetbrains.com/intellij-dependencies/org/jetbrains/intellij/deps/clangd/clangd"
  /**
   * This literal version makes needUpdate refresh by file age instead of trusting a matching
   * version file.
   */
  private val LATEST_VERSION = "LATEST"

  suspend fun updateBinaryIfNecessary(progressToken: String,
                                      progressReporter: LspProgressReporter,
                                      artifactsPath: ProtocolPath,
                                      binaryPath: ProtocolPath,
                                      binaryName: String) {
    // needUpdate runs first, so a current binary causes no network or filesystem writes.
    if (needUpdate(fsApi = host.fs, binaryPath)) {
      if (logger.isInfoEnabled) {
        logger.info("Updating $binaryName")
      }
      downloadFromMaven(host, progressReporter, progressToken, artifactsPath, binaryPath, binaryName)
    }
    else {
      if (logger.isInfoEnabled) {
        logger.info("No need to update $binaryName")
      }
    }
  }

  private suspend fun downloadFromMaven(host: Host,
                                        progressReporter: LspProgressReporter, progressToken: String,
                                        artifactsPath: ProtocolPath,
                                        binaryPath: ProtocolPath,
                                        binaryName: String) {
    progressReporter.updateLocalProgress(progressToken, "Downloading $binaryName")

    val platform = host.exec.getPlatform()
    // Unknown OS or architecture values fail with IllegalStateException, not
    // LspConfigurationException.
    val platformOs = when (platform.os) {
      Os.Linux -> "linux"
      Os.Macos -> "mac"
      Os.Windows -> "win"
      else -> error("Unexpected OS: ${platform.os}")
    }
    val platformArch = when (platform.arch) {
      // 32-bit variants map to the same token as their 64-bit counterparts.
      Arch.x86, Arch.x86_64 -> "x64"
      Arch.arm, Arch.aarch64 -> "aarch64"
      else -> error("Unexpected architecture: ${platform.arch}")
    }

    // The 10-minute limit covers the whole flow. The last() call keeps the final event, which
    // should be Done or Failed, and a timeout yields null, which becomes the exception.
    val downloadResult = withTimeoutOrNull(10.minutes) {
      // For example, version 17.0 on Linux aarch64 requests
      // .../clangd/17.0/clangd-17.0-linux-aarch64.tar.gz.
      host.download.download("${URL}/${requiredVersion}/clangd-${requiredVersion}-${platformOs}-${platformArch}.tar.gz",
                             Checksum.NotValidated,
                             expectIntermediateProgressEvents = true)
        .map {
          when (it) {
            is DownloadResult.Downloading -> {
              // 50 of 200 bytes gives 25, truncated toward zero; events without progress report a
              // null percentage.
              val percentage = it.progress?.let { ((it.downloaded.toDouble() / it.total.toDouble()) * 100).toInt() }
              progressReporter.updateLocalProgress(progressToken, "Downloading $binaryName", percentage)
            }
            else -> {}
          }
          it
        }
        .last()
    } ?: throw LspConfigurationException("Downloading $binaryName timed out")

    when (downloadResult) {
      is DownloadResult.Downloading -> error("Unexpected download result when downloading $binaryName")
      is DownloadResult.Failed -> throw LspConfigurationException("Failed to download $binaryName: ${downloadResult.failure}")
      is DownloadResult.Done -> {
        if (logger.isInfoEnabled) {
          logger.info("Finished downloading $binaryName: ${downloadResult.path}")
        }
      }
    }

    // Both other branches throw, so only Done reaches this line and path is available.
    val downloadedPath = downloadResult.path

    progressReporter.updateLocalProgress(progressToken, "Extracting $binaryName")

    // The target directory is cleared first. lastOrNull also turns an empty flow into null, which
    // gets reported as a timeout.
    val extractResult = withTimeoutOrNull(10.minutes) {
      host.archive
        .extract(downloadedPath, artifactsPath, ExtractionMode.CleanTargetDirectoryIfExists)
        .map {
          when (it) {
            is ExtractResult.Extracting -> {
              val percentage = it.progress?.let { ((it.extracted.toDouble() / it.total.toDouble()) * 100).toInt() }
              progressReporter.updateLocalProgress(progressToken, "Extracting $binaryName", percentage)
            }
            else -> {}
          }
          it
        }
        .lastOrNull()
    } ?: throw LspConfigurationException("Extracting $binaryName timed out")

    when (extractResult) {
      is ExtractResult.Extracting -> error("Unexpected extract result when extracting $binaryName")
      is ExtractResult.Failed -> throw LspConfigurationException("Failed to extract $binaryName: ${extractResult.failure}")
      is ExtractResult.Done -> {
        if (logger.isInfoEnabled) {
          logger.info("Finished extracting $binaryName: $artifactsPath")
        }
      }
    }


    // The version is written only after a successful extraction, so any earlier failure leaves
    // needUpdate returning true on the next call. This is the same location needUpdate reads.
    binaryPath.parent()?.child("version.txt")?.let { versionPath ->
      host.fs.writeFile(versionPath, requiredVersion.encodeToByteArrayUtf8(), mode = OpenMode.Create).unwrap()
    }

    // The archive is kept until extraction succeeds. It is a single file, so the delete is
    // non-recursive.
    host.fs.delete(downloadedPath, recursively = false).unwrap()

    // This runs after extraction so that it applies to the freshly unpacked file.
    host.fs.setExecutable(binaryPath, isExecutable = true).unwrap()
  }

  private suspend fun needUpdate(fsApi: FsApi, binaryPath: ProtocolPath): Boolean {
    // If we cannot get the path, we should try to download the binary anyway
    val binaryDir = binaryPath.parent() ?: return true
    // If we cannot get the file, we should try to download the binary anyway
    val versionFilePath = binaryDir.child("version.txt") ?: return true

    // A missing or unreadable file yields null, which never equals requiredVersion, so the update
    // proceeds.
    val binaryVersion = fsApi.readFile(versionFilePath).getOrNull()?.decodeToStringUtf8()
    if (binaryVersion != requiredVersion) {
      return true
    }
    if (requiredVersion != LATEST_VERSION) {
      return false
    }

    // The "LATEST" version is refreshed once the version file is older than a day
    val lastModified = fsApi.fileAttributesOrNull(versionFilePath)?.lastModified ?: 0L
    // Missing attributes give 0, so the elapsed time is huge and the update proceeds. Whole hours
    // must exceed 24, so 24h59m does not refresh but 25h does.
    return (System.currentTimeMillis() - lastModified).milliseconds.inWholeHours > 24
  }
}
