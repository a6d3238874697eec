package ch.veltavan.ivy.application.restricted.di;

import ch.veltavan.ivy.application.IProcessModelVersion;
import ch.veltavan.util.context.ThreadContextClassLoaderContext;

import java.util.function.Supplier;

/**
 * Runs a function with the given process model version as the calling thread's current one.
 */
public class ProcessModelVersionContext {
  private static final ThreadLocal<IProcessModelVersion> CURRENT = new ThreadLocal<>();
  private final IProcessModelVersion pmv;

  public ProcessModelVersionContext(IProcessModelVersion pmv) {
    this.pmv = pmv;
  }

  public <T> T getInContext(Supplier<T> function) {
    return ThreadContextClassLoaderContext.getInContext(CURRENT::get, CURRENT::set, pmv, function);
  }
}
