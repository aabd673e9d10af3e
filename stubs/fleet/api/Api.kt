// Stand-in for the host editor's API (fleet.api), which no registry serves: only the members that
// this project calls, working on this machine.
package fleet.api

import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

data class HostId(val id: String)

enum class Os {
  Linux, Macos, Windows;

  companion object {
    fun local(): Os {
      val name = System.getProperty("os.name").lowercase()
      return if (name.startsWith("windows")) Windows else if (name.startsWith("mac")) Macos else Linux
    }
  }
}

enum class Arch { x86, x86_64, arm, aarch64 }

data class Platform(val os: Os, val arch: Arch)

data class ProtocolPath(val path: String) {
  fun parent(): ProtocolPath? = nio.parent?.let { ProtocolPath(it.toString()) }
  fun child(name: String): ProtocolPath = ProtocolPath(nio.resolve(name).toString())
  override fun toString() = path

  companion object {
    fun of(path: String, os: Os) = ProtocolPath(if (os == Os.Windows) path.replace('\\', '/') else path)
  }
}

internal val ProtocolPath.nio: Path get() = Path.of(path)

data class FileAddress(val hostId: HostId, val path: ProtocolPath)

enum class Checksum { NotValidated }

enum class ExtractionMode { CleanTargetDirectoryIfExists }

enum class OpenMode { Create }

sealed class DownloadResult {
  class Progress(val downloaded: Long, val total: Long)
  class Downloading(val progress: Progress?) : DownloadResult()
  class Failed(val failure: String) : DownloadResult()
  class Done(val path: ProtocolPath) : DownloadResult()
}

sealed class ExtractResult {
  class Progress(val extracted: Long, val total: Long)
  class Extracting(val progress: Progress?) : ExtractResult()
  class Failed(val failure: String) : ExtractResult()
  object Done : ExtractResult()
}

class FileAttributes(val lastModified: Long)

class FsApi {
  fun delete(path: ProtocolPath, recursively: Boolean) = runCatching {
    if (recursively) path.nio.toFile().deleteRecursively() else Files.delete(path.nio)
  }

  fun setExecutable(path: ProtocolPath, isExecutable: Boolean) = runCatching {
    if (!path.nio.toFile().setExecutable(isExecutable)) throw IOException("Cannot change $path")
  }

  fun list(path: ProtocolPath) = runCatching { Files.list(path.nio).use { it.map { it.fileName.toString() }.toList() } }

  fun move(from: ProtocolPath, to: ProtocolPath) = runCatching { Files.move(from.nio, to.nio); Unit }
}

fun FsApi.readFile(path: ProtocolPath) = runCatching { Files.readAllBytes(path.nio) }

fun FsApi.writeFile(path: ProtocolPath, bytes: ByteArray, mode: OpenMode) = runCatching {
  Files.createDirectories(path.nio.parent)
  Files.write(path.nio, bytes)
  Unit
}

fun FsApi.fileAttributesOrNull(path: ProtocolPath): FileAttributes? =
  runCatching { FileAttributes(Files.getLastModifiedTime(path.nio).toMillis()) }.getOrNull()

fun <T> Result<T>.unwrap(): T = getOrThrow()

class ExecApi {
  fun getPlatform(): Platform {
    val arch = when (System.getProperty("os.arch")) {
      "x86", "i386", "i686" -> Arch.x86
      "arm" -> Arch.arm
      "aarch64", "arm64" -> Arch.aarch64
      else -> Arch.x86_64
    }
    return Platform(Os.local(), arch)
  }

  /** Runs the command and answers what it printed. */
  fun execute(vararg command: String) = runCatching {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    process.inputStream.bufferedReader().readText().also { process.waitFor() }
  }
}

class DownloadApi {
  /** Fetches [url], or `<download.mirror><path of url>` when that system property is set. */
  fun download(url: String, checksum: Checksum, expectIntermediateProgressEvents: Boolean = false): Flow<DownloadResult> = flow {
    val source = System.getProperty("download.mirror")?.let { it.trimEnd('/') + URI(url).path } ?: url
    val target = Files.createTempDirectory("download").resolve(source.substringAfterLast('/'))
    val result = try {
      val connection = URI(source).toURL().openConnection()
      connection.getInputStream().use { input ->
        Files.newOutputStream(target).use { output ->
          val buffer = ByteArray(65536)
          var downloaded = 0L
          val total = connection.contentLengthLong
          while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            output.write(buffer, 0, count)
            downloaded += count
            if (expectIntermediateProgressEvents) {
              emit(DownloadResult.Downloading(if (total > 0) DownloadResult.Progress(downloaded, total) else null))
            }
          }
        }
      }
      DownloadResult.Done(ProtocolPath(target.toString()))
    }
    catch (e: IOException) {
      DownloadResult.Failed(e.toString())
    }
    emit(result)
  }.flowOn(Dispatchers.IO)
}

class ArchiveApi {
  /** Unpacks a .tar.gz or .zip archive into [target]. */
  fun extract(archive: ProtocolPath, target: ProtocolPath, mode: ExtractionMode): Flow<ExtractResult> = flow {
    val result = try {
      if (mode == ExtractionMode.CleanTargetDirectoryIfExists) target.nio.toFile().deleteRecursively()
      val input = Files.newInputStream(archive.nio)
      val entries: ArchiveInputStream<*> = when {
        archive.path.endsWith(".tar.gz") -> TarArchiveInputStream(GzipCompressorInputStream(input))
        archive.path.endsWith(".zip") -> ZipArchiveInputStream(input)
        else -> throw IOException("Unsupported archive $archive")
      }
      entries.use {
        while (true) {
          val entry = entries.nextEntry ?: break
          val file = target.nio.resolve(entry.name)
          if (entry.isDirectory) Files.createDirectories(file)
          else {
            Files.createDirectories(file.parent)
            Files.copy(entries, file, StandardCopyOption.REPLACE_EXISTING)
          }
        }
      }
      ExtractResult.Done
    }
    catch (e: IOException) {
      ExtractResult.Failed(e.toString())
    }
    emit(result)
  }.flowOn(Dispatchers.IO)
}
