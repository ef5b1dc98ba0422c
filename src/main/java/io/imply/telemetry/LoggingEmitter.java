/*
 * Emitter that writes each event's toMap() view as one SLF4J info line; it holds no buffer or
 * resources, so flush and close do nothing.
 */
package io.imply.telemetry;

import java.io.IOException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingEmitter implements Emitter
{
  private static final Logger log = LoggerFactory.getLogger(LoggingEmitter.class);

  @Override
  public void close() throws IOException
  {

  }

  @Override
  public void flush() throws IOException
  {

  }

  @Override
  public void emit(Event event)
  {
    // A null event fails with NullPointerException before anything is logged.
    log.info("event: {}", Objects.requireNonNull(event, "event cannot be null").toMap());
  }
}
