// A stand-in for the events service that ClarityEmitter posts to, so the library can be tried on
// this machine; it is not that service. Run with the JDK's source launcher, jackson-databind on the
// class path (see README.md):
//   java -cp "$(cat target/classpath.txt)" stubs/EventCollector.java PORT USERNAME PASSWORD
// It listens on 127.0.0.1:PORT. For each POST it answers 401 unless the Basic credentials are
// USERNAME:PASSWORD, gunzips a body sent with Content-Encoding: gzip, answers 400 unless the body
// is a JSON array, and otherwise prints each event as one line of JSON and answers 200.

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

public class EventCollector
{
  public static void main(String[] args) throws IOException
  {
    final int port = Integer.parseInt(args[0]);
    final String expected = "Basic " + Base64.getEncoder().encodeToString(
        (args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8)
    );
    final ObjectMapper mapper = new ObjectMapper();
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

    server.createContext("/", exchange -> {
      int code = 200;
      if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        code = 401;
      } else {
        JsonNode events;
        try (InputStream body = exchange.getRequestBody()) {
          final boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
          events = mapper.readTree(gzip ? new GZIPInputStream(body) : body);
        }
        catch (IOException e) {
          events = null;
        }
        if (events == null || !events.isArray()) {
          code = 400;
        } else {
          for (JsonNode event : events) {
            System.out.println(mapper.writeValueAsString(event));
          }
          System.out.flush();
        }
      }
      exchange.sendResponseHeaders(code, -1);
      exchange.close();
    });
    server.start();
    System.err.println("EventCollector listening on http://127.0.0.1:" + port + "/");
  }
}
