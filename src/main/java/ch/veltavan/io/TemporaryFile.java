/*
 * Immutable builder for an empty temporary file: prefix() and suffix() each return a new copy with
 * one part replaced, and each toPath() call creates another file.
 */
package ch.veltavan.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Creates a new empty file in the system's temporary folder; the caller deletes it.
 */
public final class TemporaryFile {
  private final String prefix;
  private final String suffix;

  private TemporaryFile(String prefix, String suffix) {
    this.prefix = prefix;
    this.suffix = suffix;
  }

  public static TemporaryFile create() {
    return new TemporaryFile(null, null);
  }

  public TemporaryFile prefix(String prefix) {
    return new TemporaryFile(prefix, suffix);
  }

  public TemporaryFile suffix(String suffix) {
    return new TemporaryFile(prefix, suffix);
  }

  public Path toPath() throws IOException {
    // A null suffix, as create() leaves it, makes the name end in .tmp.
    return Files.createTempFile(prefix, suffix);
  }
}
