// Stand-in for the host platform's file name index: walks the scope's project directory.
package com.intellij.psi.search

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

object FilenameIndex {
  @JvmStatic
  fun getVirtualFilesByName(name: String, scope: GlobalSearchScope): Collection<VirtualFile> {
    val result = ArrayList<VirtualFile>()
    // Walks the disk on every call, where the platform looks the name up in a prebuilt index.
    Files.walkFileTree(Path.of(scope.project.basePath), object : SimpleFileVisitor<Path>() {
      override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        if (!scope.includeLibraries && dir.fileName.toString() == "node_modules") return FileVisitResult.SKIP_SUBTREE
        return visitFile(dir, attrs)
      }

      override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        if (file.fileName.toString() == name) LocalFileSystem.getInstance().findFileByNioFile(file)?.let { result.add(it) }
        return FileVisitResult.CONTINUE
      }

      override fun visitFileFailed(file: Path, exc: java.io.IOException) = FileVisitResult.CONTINUE
    })
    return result
  }
}
