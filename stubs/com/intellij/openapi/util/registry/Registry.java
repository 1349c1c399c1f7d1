// Stand-in for the host platform's registry: keys with values set from the plug-in descriptor or system properties.
package com.intellij.openapi.util.registry;

import com.intellij.ide.plugins.PluginDescriptorLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Registry {
  static final ConcurrentMap<String, String> values = new ConcurrentHashMap<>(PluginDescriptorLoader.registryDefaults());

  public static RegistryValue get(String key) { return new RegistryValue(key); }

  /**
   * Unknown key gives false; the host throws.
   */
  public static boolean is(String key) { return get(key).asBoolean(); }

  public static boolean is(String key, boolean defaultValue) {
    String value = get(key).asString();
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }
}
