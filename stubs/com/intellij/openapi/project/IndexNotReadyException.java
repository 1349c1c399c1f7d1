// Stand-in for the host platform's "index not ready" exception.
package com.intellij.openapi.project;

public class IndexNotReadyException extends RuntimeException {
}
