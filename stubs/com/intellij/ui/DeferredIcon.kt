// Stand-in for the host's icon that is computed on demand
package com.intellij.ui

import javax.swing.Icon

interface DeferredIcon : Icon {
  fun evaluate(): Icon
}
