// Stand-in for the host platform's registry value: a system property overrides the stored value.
package com.intellij.openapi.util.registry;

public class RegistryValue {
  private final String key;

  RegistryValue(String key) { this.key = key; }

  public String asString() { return System.getProperty(key, Registry.values.get(key)); }
  public boolean asBoolean() { return Boolean.parseBoolean(asString()); }

  public int asInteger() {
    String value = asString();
    if (value == null) throw new IllegalStateException("Registry key " + key + " has no value");
    return Integer.parseInt(value.trim());
  }

  public void setValue(String value) { Registry.values.put(key, value); }
}
