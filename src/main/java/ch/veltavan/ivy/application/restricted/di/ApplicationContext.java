package ch.veltavan.ivy.application.restricted.di;

import ch.veltavan.ivy.application.IApplication;
import ch.veltavan.util.context.ThreadContextClassLoaderContext;

import java.util.function.Supplier;

/**
 * Runs a function with the given application as the calling thread's current one.
 */
public class ApplicationContext {
  private static final ThreadLocal<IApplication> CURRENT = new ThreadLocal<>();
  private final IApplication application;

  public ApplicationContext(IApplication application) {
    this.application = application;
  }

  public <T> T getInContext(Supplier<T> function) {
    return ThreadContextClassLoaderContext.getInContext(CURRENT::get, CURRENT::set, application, function);
  }
}
