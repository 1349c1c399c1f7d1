// Stand-in for the host platform's URL type (minimal; the platform stubs replace it)
package com.intellij.util;

public interface Url {
  String getPath();
  String getScheme();
  String getAuthority();
  String getParameters();
  boolean isInLocalFileSystem();
  String toDecodedForm();
  String toExternalForm();
  Url trimParameters();
}
