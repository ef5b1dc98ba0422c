/*
 * Unchecked exception for emitter failures that carries a message, a cause, or both, so callers of
 * emit need not declare it.
 */
package io.imply.telemetry;

public class EmitterException extends RuntimeException
{
  public EmitterException(String message)
  {
    super(message);
  }

  public EmitterException(Throwable cause)
  {
    super(cause);
  }

  public EmitterException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
