// Stand-in for the host platform's localization context annotations.
package com.intellij.openapi.util;

public final class NlsContexts {
  public @interface NotificationContent {}
}
