// Stand-in for the host platform's compact list: a plain array list.
package com.intellij.util;

import java.util.ArrayList;

public class SmartList<E> extends ArrayList<E> {
}
