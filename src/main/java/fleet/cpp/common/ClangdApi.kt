package fleet.cpp.common

/** The messages that tell clangd the graph or index changed. */
interface ClangdApi {
  suspend fun notifyLoadGraph(path: String)

  suspend fun notifyLoadIndex(deletedPaths: List<String>, symbolsDirPath: String)

  suspend fun notifyIndexPartFinished(path: String)
}
