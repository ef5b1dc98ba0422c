// Builds a few events with the library's factories and emits them through the logging emitter and
// through a ClarityEmitter whose config comes from the imply.telemetry.baseUrl, .username and
// .password system properties. README.md gives the commands that run it against
// stubs/EventCollector.java.

import io.imply.telemetry.Attribute;
import io.imply.telemetry.Emitter;
import io.imply.telemetry.Event;
import io.imply.telemetry.MetricEvent;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class Example
{
  public static void main(String[] args) throws IOException
  {
    final List<Event> events = Arrays.asList(
        Event.metric("io.imply.example.logins"),
        Event.metric("io.imply.example.rows", 42, Attribute.ORGANIZATION_ID, "org-1", Attribute.USER_ID, "user-1"),
        MetricEvent.builder("io.imply.example.latency", 12.5)
            .feed("latency")
            .addAttribute(Attribute.PROJECT_ID, "project-1")
            .build()
    );

    // The clarity emitter reads its config from system properties. Without baseUrl, username or
    // password, building that config throws a NullPointerException that names the missing one.
    try (Emitter logging = Emitter.loggingEmitter(); Emitter clarity = Emitter.clarityEmitter("example")) {
      for (Event event : events) {
        logging.emit(event);
        clarity.emit(event);
      }
      // flush() posts the buffered events now, and a flush that times out is raised as an
      // IOException. Closing the emitter at the end of the try would also post whatever is still
      // buffered.
      clarity.flush();
    }
  }
}
