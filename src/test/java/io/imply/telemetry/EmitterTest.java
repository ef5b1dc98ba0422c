/*
 * Checks the two simple emitters: the no-op emitter accepts any event, null included, and posts
 * nothing, while the logging emitter writes each event's map to System.err and throws
 * NullPointerException for null.
 */
package io.imply.telemetry;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class EmitterTest
{
  @Test
  void noopEmitterDropsEverythingIncludingNull() throws Exception
  {
    try (Emitter emitter = Emitter.noopEmitter()) {
      emitter.emit(Event.metric("m"));
      assertDoesNotThrow(() -> emitter.emit(null));
      emitter.flush();
    }
  }

  @Test
  void loggingEmitterLogsTheEventsMap() throws Exception
  {
    final ByteArrayOutputStream err = new ByteArrayOutputStream();
    final PrintStream old = System.err;
    // System.err is redirected to capture the log and put back in finally.
    System.setErr(new PrintStream(err, true));
    try (Emitter emitter = Emitter.loggingEmitter()) {
      emitter.emit(Event.metric("io.imply.test", 7, Attribute.USER_ID, "u"));
    }
    finally {
      System.setErr(old);
    }

    final String logged = err.toString("UTF-8");
    assertTrue(logged.contains("event: {"), logged);
    // Checks each entry separately, since the map's text form gives no fixed order.
    assertTrue(logged.contains("metric=io.imply.test") && logged.contains("value=7") && logged.contains("user_id=u"), logged);
    assertThrows(NullPointerException.class, () -> Emitter.loggingEmitter().emit(null));
  }
}
