// Stand-in for the script-debugger library's virtual machine.
package org.jetbrains.debugger

interface Vm
