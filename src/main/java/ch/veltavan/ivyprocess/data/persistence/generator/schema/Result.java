package ch.veltavan.ivyprocess.data.persistence.generator.schema;

import java.util.List;

/**
 * The result of a schema generation
 *
 * @param throwables collected exceptions and errors during generation
 * @param script the generated script
 */
public record Result(List<Throwable> throwables, String script) {
  /**
   * Wraps a single failure with an empty script.
   */
  public Result(Throwable th) {
    this(List.of(th), "");
  }
}
