// Stand-in for the host platform's local file system: virtual files over java.nio paths.
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class LocalFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  public static LocalFileSystem getInstance() { return INSTANCE; }

  public VirtualFile findFileByPath(String path) { return findFileByNioFile(Path.of(path)); }

  public VirtualFile findFileByNioFile(Path path) {
    // Each call builds a new object, equal to the others only through equals on the path, whereas
    // the platform keeps one instance per file, so comparing files with == fails here.
    return Files.exists(path) ? new LocalVirtualFile(path.toAbsolutePath().normalize()) : null;
  }
}

final class LocalVirtualFile extends VirtualFile {
  private final Path path;

  LocalVirtualFile(Path path) { this.path = path; }

  @Override public String getName() { return path.getFileName() == null ? "/" : path.getFileName().toString(); }
  @Override public String getPath() { return path.toString().replace('\\', '/'); }
  @Override public VirtualFile getParent() { return path.getParent() == null ? null : new LocalVirtualFile(path.getParent()); }
  @Override public boolean isDirectory() { return Files.isDirectory(path); }
  @Override public boolean isInLocalFileSystem() { return true; }
  @Override public String getCanonicalPath() { return getCanonicalFile().getPath(); }
  @Override public VirtualFile getCanonicalFile() { try { return new LocalVirtualFile(path.toRealPath()); } catch (IOException e) { return this; } }
  /**
   * Reads the disk on every call, where the platform serves cached contents that change only after
   * a refresh.
   */
  @Override public byte[] contentsToByteArray() throws IOException { return Files.readAllBytes(path); }

  @Override
  public VirtualFile[] getChildren() {
    if (!isDirectory()) return new VirtualFile[0];
    try (Stream<Path> list = Files.list(path)) {
      return list.sorted().map(LocalVirtualFile::new).toArray(VirtualFile[]::new);
    }
    catch (IOException e) {
      return new VirtualFile[0];
    }
  }

  @Override
  public VirtualFile findChild(String name) {
    return name.contains("/") ? null : LocalFileSystem.getInstance().findFileByNioFile(path.resolve(name));
  }

  @Override public boolean equals(Object o) { return o instanceof LocalVirtualFile && ((LocalVirtualFile)o).path.equals(path); }
  @Override public int hashCode() { return path.hashCode(); }
}
