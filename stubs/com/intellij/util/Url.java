// Stand-in for the host platform's URL: scheme, authority, path and parameters.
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
