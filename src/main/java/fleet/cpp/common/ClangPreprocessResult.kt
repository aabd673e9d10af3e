package fleet.cpp.common

/** The preprocessed text of a file. */
class ClangPreprocessResult(val text: String)
