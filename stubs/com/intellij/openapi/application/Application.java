// Stand-in for the host platform's application: read actions are plain calls, the UI thread is one daemon thread.
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Application {
  final ExecutorService edtExecutor = Executors.newSingleThreadExecutor(r -> {
    Thread edt = new Thread(r, "EDT");
    edt.setDaemon(true);
    return edt;
  });

  public <T> T runReadAction(Computable<T> computation) { return computation.compute(); }

  public void invokeLater(Runnable runnable) { edtExecutor.execute(runnable); }

  public com.intellij.util.messages.MessageBus getMessageBus() { return com.intellij.util.messages.MessageBus.of(this); }
}
