/*
 * Declares a flushable, closeable sink that receives events, with static factories that return a
 * no-op emitter, a logging emitter, or a ClarityEmitter built from a config (default or given) and
 * a service name.
 */
package io.imply.telemetry;

import java.io.Closeable;
import java.io.Flushable;

public interface Emitter extends Closeable, Flushable
{
  static Emitter noopEmitter()
  {
    return new NoopEmitter();
  }

  static Emitter loggingEmitter()
  {
    return new LoggingEmitter();
  }

  static Emitter clarityEmitter(String serviceName)
  {
    return clarityEmitter(ClarityEmitterConfig.defaultConfig(), serviceName);
  }

  static Emitter clarityEmitter(ClarityEmitterConfig config, String serviceName)
  {
    return new ClarityEmitter(config, serviceName);
  }

  void emit(Event event);
}
