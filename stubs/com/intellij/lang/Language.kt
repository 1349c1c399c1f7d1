// Stands in for the host platform's language.
package com.intellij.lang

open class Language(val displayName: String)
