/*
 * Keeps a downloaded binary current by comparing the version the installed binary reports with the
 * latest release described by a JSON endpoint, and installing a new build only when needed.
 * updateBinaryIfNecessary drives the flow: fetchGithubVersions turns the release JSON into a
 * version plus a map from asset name to download URL, getVersionFromBinary probes the installed
 * copy, and downloadFromGithub runs only if that copy is missing or older. Subclasses supply the
 * endpoint, version parsing, the asset name for each platform and a post-extraction step. A
 * timeout or IOException while fetching, or any exception while parsing, makes the check return
 * false, while failures during download or extraction throw.
 */
package fleet.cpp.workspace

import com.google.gson.Gson
import com.google.gson.JsonObject
import fleet.api.Checksum
import fleet.api.DownloadResult
import fleet.api.ExecApi
import fleet.api.ExtractResult
import fleet.api.ExtractionMode
import fleet.api.FsApi
import fleet.api.Platform
import fleet.api.ProtocolPath
import fleet.api.unwrap
import fleet.common.topology.Host
import fleet.workspace.lsp.LspConfigurationException
import fleet.workspace.lsp.LspProgressReporter
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.io.IOException
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.lastOrNull
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

internal abstract class GithubDownloader<V : Version>(
  private val httpClient: HttpClient,
) {

  protected abstract val id: String

  protected abstract val displayBinaryName: String

  protected abstract val latestVersionUrl: String
  protected abstract fun getAssetName(platform: Platform, version: V): String

  /**
   * Any exception thrown here is caught in fetchGithubVersions, so the check yields no update
   * instead of failing.
   */
  protected abstract fun getVersionFromGithub(response: JsonObject): V
  /**
   * A null result counts as no usable installed version and always leads to a download.
   */
  protected abstract suspend fun getVersionFromBinary(
    path: ProtocolPath,
    exec: ExecApi,
    fsApi: FsApi,
  ): V?
  protected abstract suspend fun processArtifacts(path: ProtocolPath, fsApi: FsApi)

  /**
   * Returns true only after a download, extraction, post-processing and chmod have all finished.
   * Returns false when the check fails or the installed copy is current.
   */
  suspend fun updateBinaryIfNecessary(
    host: Host,
    progressReporter: LspProgressReporter,
    progressToken: String,
    artifactsPath: ProtocolPath,
    binaryPath: ProtocolPath,
    binaryName: String,
  ): Boolean {
    logger.info { "Checking the internet for the latest version of $binaryName" }
    progressReporter.updateLocalProgress(
      progressToken, "Checking latest version of $displayBinaryName")

    val versionInfo = fetchGithubVersions(latestVersionUrl) ?: return false
    logger.debug { "Latest version of $binaryName is ${versionInfo.latestVersion}" }

    logger.info { "Checking current version of $binaryName" }
    val currentVersion = getVersionFromBinary(binaryPath, host.exec, host.fs)
    logger.debug { "Current version of $binaryName is $currentVersion" }

    // Relies on V's ordering. For example, installed 17 against latest 18 downloads, while
    // installed 18 against latest 18 returns false.
    if (currentVersion != null && currentVersion >= versionInfo.latestVersion) {
      logger.info { "$binaryName is up to date" }
      return false // Already up-to-date
    }

    logger.info { "Downloading latest version of $binaryName" }
    progressReporter.updateLocalProgress(progressToken, "Downloading $displayBinaryName")
    val platform = host.exec.getPlatform()
    downloadFromGithub(artifactsPath, binaryPath, versionInfo, platform, host)

    return true
  }

  private suspend fun fetchGithubVersions(versionUrl: String): VersionInfo<V>? {
    // Only timeouts and IOExceptions are caught here. Any other exception from the request
    // propagates to the caller of updateBinaryIfNecessary.
    val responseString = try {
      // Timeout if we can't connect in 10 seconds, distinguish timeout errors from IOExceptions and
      // log them if necessary.
      withTimeout(10.seconds) {
        httpClient.get(versionUrl).bodyAsText()
      }
    }
    catch (e: TimeoutCancellationException) {
      logger.info { "Timeout when checking the latest version of clangd: ${e.message}" }
      return null
    }
    catch (e: IOException) {
      logger.info { "Connection failed when checking the latest version of clangd: $e" }
      return null
    }

    return try {
      // Response is JSON that looks like this:
      // { ...  "assets": [...], ... }
      val gson = Gson()
      // Gson returns null for an empty body, so the !! throws. The catch below turns that into a
      // null result.
      val response = gson.fromJson(responseString, JsonObject::class.java)!!
      val version = getVersionFromGithub(response)
      // A missing "assets" array gives an empty map, which makes the URL lookup in
      // downloadFromGithub throw. If two assets share a name, associate keeps the later URL.
      val binaries = response.getAsJsonArray("assets")?.map { it.asJsonObject }?.associate {
        it.get("name").asString to it.get("browser_download_url").asString
      } ?: emptyMap()
      VersionInfo(version, binaries)
    }
    catch (e: Exception) {
      logger.info(e) { "Failed to check latest version of clangd: ${e.message}" }
      null
    }
  }

  private suspend fun downloadFromGithub(
    artifactsPath: ProtocolPath,
    binaryPath: ProtocolPath,
    versionInfo: VersionInfo<V>,
    platform: Platform,
    host: Host,
  ) {

    val assetName = getAssetName(platform, versionInfo.latestVersion)
    // The asset name from the subclass must match a release asset name exactly.
    val url = versionInfo.urls[assetName] ?: throw IllegalStateException("Unable to find url for $assetName")
    logger.debug { "Downloading $assetName from $url" }
    // Downloading from github shouldn't take more than 10 minutes
    val downloadedPath = when (val downloadFinished = withTimeoutOrNull(10.minutes) {
      host.download.download(url, Checksum.NotValidated).last()
    }) {
      null -> throw LspConfigurationException("Downloading $assetName timed out")
      is DownloadResult.Failed -> throw LspConfigurationException("Failed to download $assetName: ${downloadFinished.failure}")
      is DownloadResult.Downloading -> throw IllegalStateException("Unexpected download result when downloading $assetName")
      is DownloadResult.Done -> {
        logger.info { "Finished downloading $assetName: ${downloadFinished.path}" }
        downloadFinished.path
      }
    }
    logger.debug { "Downloaded successfully to $downloadedPath" }

    // This step has no timeout of its own. The last emitted state decides the outcome, and with
    // this mode an existing artifactsPath is cleaned before extraction.
    val extractFinished = host.archive.extract(downloadedPath, artifactsPath, ExtractionMode.CleanTargetDirectoryIfExists).lastOrNull()
    when (extractFinished) {
      null -> throw LspConfigurationException("Extracting $assetName timed out")
      is ExtractResult.Failed -> throw LspConfigurationException("Failed to extract $assetName: ${extractFinished.failure}")
      is ExtractResult.Extracting -> throw IllegalStateException("Unexpected extract result when extracting $assetName")
      is ExtractResult.Done -> {
        logger.info { "Finished extracting $assetName: ${artifactsPath}" }
      }
    }
    logger.debug { "Decompressed to $artifactsPath" }

    // Post-process the extracted artifacts
    processArtifacts(artifactsPath, host.fs)

    // cleanup the downloaded archive
    host.fs.delete(downloadedPath, false).unwrap()

    // Make sure the binary is executable
    host.fs.setExecutable(binaryPath, true).unwrap()
  }

}
