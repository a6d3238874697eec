package ch.veltavan.ivy.application;

/**
 * A process model version of an application; handed in by the library's caller.
 */
public interface IProcessModelVersion {
  IApplication getApplication();
}
