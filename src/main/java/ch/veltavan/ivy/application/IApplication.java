package ch.veltavan.ivy.application;

/**
 * An application of the process engine; handed in by the library's caller.
 */
public interface IApplication {
}
