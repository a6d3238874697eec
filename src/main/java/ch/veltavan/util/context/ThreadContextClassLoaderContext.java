package ch.veltavan.util.context;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Runs a function with the given class loader as the thread's context class loader.
 */
public class ThreadContextClassLoaderContext {
  private final ClassLoader classLoader;

  public ThreadContextClassLoaderContext(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public <T> T getInContext(Supplier<T> function) {
    var thread = Thread.currentThread();
    return getInContext(thread::getContextClassLoader, thread::setContextClassLoader, classLoader, function);
  }

  /**
   * Sets the value while the function runs and puts the previous one back afterwards, also when it throws.
   */
  public static <C, T> T getInContext(Supplier<C> current, Consumer<C> setCurrent, C value, Supplier<T> function) {
    var previous = current.get();
    setCurrent.accept(value);
    try {
      return function.get();
    } finally {
      setCurrent.accept(previous);
    }
  }
}
