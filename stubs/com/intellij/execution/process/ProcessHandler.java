// Stand-in for the host's handler of a run's process: destroy or detach, and its end
package com.intellij.execution.process;

import java.io.OutputStream;

public abstract class ProcessHandler {
  private volatile boolean terminated;

  protected abstract void destroyProcessImpl();
  protected abstract void detachProcessImpl();
  public abstract boolean detachIsDefault();
  public abstract OutputStream getProcessInput();

  public void destroyProcess() { if (!terminated) destroyProcessImpl(); }
  public void detachProcess() { if (!terminated) detachProcessImpl(); }
  protected void notifyProcessDetached() { terminated = true; }
  protected void notifyProcessTerminated(int exitCode) { terminated = true; }
  public boolean isProcessTerminated() { return terminated; }
}
