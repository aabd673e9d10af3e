/*
 * Supplies the clangd specifics that GithubDownloader works with: the release endpoint, the zip
 * asset name for a platform, and the version read from the release JSON and from the installed
 * binary. Both versions are parsed into Version, so they compare by number. After unpacking,
 * processArtifacts flattens the archive's single top folder.
 */
package fleet.cpp.workspace

import com.google.gson.JsonObject
import fleet.api.ExecApi
import fleet.api.FsApi
import fleet.api.Os
import fleet.api.Platform
import fleet.api.ProtocolPath
import fleet.api.unwrap
import io.ktor.client.HttpClient

internal class ClangdGithubDownloader(httpClient: HttpClient) : GithubDownloader<Version>(httpClient) {
  override val id = "clangd"

  override val displayBinaryName = "clangd"

  override val latestVersionUrl = "https://api.github.com/repos/clangd/clangd/releases/latest"

  override fun getAssetName(platform: Platform, version: Version): String {
    val os = when (platform.os) {
      Os.Linux -> "linux"
      Os.Macos -> "mac"
      Os.Windows -> "windows"
    }
    // Linux with version 18.1.3 gives clangd-linux-18.1.3.zip.
    return "clangd-$os-$version.zip"
  }

  override fun getVersionFromGithub(response: JsonObject) = Version.parse(response.get("tag_name").asString)

  override suspend fun getVersionFromBinary(path: ProtocolPath, exec: ExecApi, fsApi: FsApi): Version? {
    val output = exec.execute(path.path, "--version").getOrNull() ?: return null
    // Null when running the binary fails or its output has no clangd version line.
    return Regex("clangd version (\\d+(\\.\\d+)*)").find(output)?.let { Version.parse(it.groupValues[1]) }
  }

  // The archive holds one folder clangd_VERSION; its content moves up so that the binary
  // path does not depend on the version
  override suspend fun processArtifacts(path: ProtocolPath, fsApi: FsApi) {
    val folder = path.child(fsApi.list(path).unwrap().single())
    for (name in fsApi.list(folder).unwrap()) {
      fsApi.move(folder.child(name), path.child(name)).unwrap()
    }
    fsApi.delete(folder, recursively = false).unwrap()
  }
}
