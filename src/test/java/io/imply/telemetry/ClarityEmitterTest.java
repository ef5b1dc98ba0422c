/*
 * Runs ClarityEmitter against an in-process HTTP server on a free loopback port and checks what it
 * posts. The handler takes the next status from statuses, or otherwise once that queue is empty,
 * parses the body as a JSON array of event maps, gunzipping it when Content-Encoding says gzip,
 * and records a Post only when it answers 200. Tests then read posts to check batching, headers,
 * dropped events, retries after refused posts and flush timeouts. Emitters are closed before most
 * polls, so those polls expect the posts to be queued already and do not wait.
 */
package io.imply.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClarityEmitterTest
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * One accepted POST: its headers and its body, gunzipped when sent so, parsed.
   */
  private static class Post
  {
    final Headers headers;
    /**
     * One map per event in the posted JSON array, in array order.
     */
    final List<Map<String, Object>> events;

    Post(Headers headers, List<Map<String, Object>> events)
    {
      this.headers = headers;
      this.events = events;
    }

    /**
     * The metric name of each posted event, in order; tests compare these to see which events went
     * into which batch.
     */
    List<Object> metrics()
    {
      return events.stream().map(e -> e.get("metric")).collect(Collectors.toList());
    }
  }

  /**
   * Only posts answered 200 land here, so a refused attempt leaves no entry and a later accepted
   * retry shows up once.
   */
  private final BlockingQueue<Post> posts = new LinkedBlockingQueue<>();
  // statuses answered in turn; once they are used up, every POST gets `otherwise`
  private final Queue<Integer> statuses = new ConcurrentLinkedQueue<>();
  /**
   * volatile because a test changes it while the server's handler thread reads it.
   */
  private volatile int otherwise = 200;
  private HttpServer server;

  @BeforeEach
  void startServer() throws IOException
  {
    // Port 0 lets the system pick a free port, which config() reads back through getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      final Integer next = statuses.poll();
      final int code = next != null ? next : otherwise;
      final boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
      try (InputStream body = exchange.getRequestBody()) {
        final List<Map<String, Object>> events = MAPPER.readValue(
            gzip ? new GZIPInputStream(body) : body,
            new TypeReference<List<Map<String, Object>>>() {}
        );
        // Refused posts are still read and parsed, but not recorded.
        if (code == 200) {
          posts.add(new Post(exchange.getRequestHeaders(), events));
        }
      }
      // A length of -1 sends the status with no response body.
      exchange.sendResponseHeaders(code, -1);
      exchange.close();
    });
    server.start();
  }

  @AfterEach
  void stopServer()
  {
    server.stop(0);
  }

  private ClarityEmitterConfig.Builder config()
  {
    return ClarityEmitterConfig.builder()
        .baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/events")
        .username("user")
        .password("secret");
  }

  private static String pad(int length)
  {
    // Returns length copies of x, used to push an event's encoded size past the limits a test
    // checks.
    return String.join("", Collections.nCopies(length, "x"));
  }

  @Test
  void flushPostsTheBufferedEventsAsOneGzippedBatch() throws Exception
  {
    // The test expects the service name svc and the config attribute env to appear on every posted
    // event.
    try (Emitter emitter = Emitter.clarityEmitter(config().addAttribute("env", "test").build(), "svc")) {
      emitter.emit(Event.metric("a", 3, Attribute.USER_ID, "u"));
      emitter.emit(MetricEvent.builder("b").feed("f").build());
      emitter.flush();
    }

    final Post post = posts.poll();
    assertNotNull(post);
    assertEquals("gzip", post.headers.getFirst("Content-Encoding"));
    assertEquals("application/json", post.headers.getFirst("Content-Type"));
    assertEquals("Basic dXNlcjpzZWNyZXQ=", post.headers.getFirst("Authorization"));
    assertEquals(2, post.events.size());
    final Map<String, Object> first = new HashMap<>(post.events.get(0));
    // The timestamp depends on when the event was made, so only its presence is checked before
    // comparing the rest.
    assertNotNull(first.remove("timestamp"));
    final Map<String, Object> expected = new HashMap<>();
    expected.put("metric", "a");
    expected.put("value", 3);
    expected.put("user_id", "u");
    expected.put("env", "test");
    expected.put("service", "svc");
    // The event was built without a feed, so it is expected to carry the default feed name
    // metrics.
    expected.put("feed", "metrics");
    assertEquals(expected, first);
    assertEquals("f", post.events.get(1).get("feed"));
    assertEquals("svc", post.events.get(1).get("service"));
    // Exactly one post: the flush sent both events in a single batch.
    assertNull(posts.poll());
  }

  @Test
  void uncompressedFlushIsSplitIntoBatchesOfMaxBatchSize() throws Exception
  {
    // With compression off and maxBatchSize at MAX_EVENT_SIZE, the test expects the two large
    // events in separate batches and the tiny c to fit after b, giving [a] then [b, c].
    final ClarityEmitterConfig config = config()
        .compression(ClarityEmitterConfig.Compression.NONE)
        .maxBatchSize(ClarityEmitter.MAX_EVENT_SIZE)
        .build();
    try (Emitter emitter = Emitter.clarityEmitter(config, "svc")) {
      emitter.emit(Event.metric("a", "pad", pad(600_000)));
      emitter.emit(Event.metric("b", "pad", pad(600_000)));
      emitter.emit(Event.metric("c"));
      emitter.flush();
    }

    final Post first = posts.poll();
    // No Content-Encoding header is expected when compression is NONE.
    assertNull(first.headers.getFirst("Content-Encoding"));
    assertEquals(Collections.singletonList("a"), first.metrics());
    assertEquals(Arrays.asList("b", "c"), posts.poll().metrics());
    assertNull(posts.poll());
  }

  @Test
  void reachingFlushCountPostsWithoutFlush() throws Exception
  {
    // flushCount 2 should make the second emit trigger a post by itself; poll waits up to 10
    // seconds because no flush or close precedes it.
    try (Emitter emitter = Emitter.clarityEmitter(config().flushCount(2).build(), "svc")) {
      emitter.emit(Event.metric("a"));
      emitter.emit(Event.metric("b"));
      final Post post = posts.poll(10, TimeUnit.SECONDS);
      assertNotNull(post);
      assertEquals(Arrays.asList("a", "b"), post.metrics());
    }
  }

  @Test
  void oversizedEventsAndEventsBeyondTheBufferAreDropped() throws Exception
  {
    final int max = ClarityEmitter.MAX_EVENT_SIZE;
    // The test expects these settings to hold events until flush: oversized is dropped for its own
    // size, kept fills most of a buffer only 1000 above maxBatchSize, and overflow finds no room
    // and is dropped.
    final ClarityEmitterConfig config = config()
        .flushCount(0)
        .flushBufferPercentFull(100)
        .maxBatchSize(max)
        .maxBufferSize(max + 1000)
        .build();
    try (Emitter emitter = Emitter.clarityEmitter(config, "svc")) {
      // over MAX_EVENT_SIZE once encoded, though it would fit in the buffer
      emitter.emit(Event.metric("oversized", "pad", pad(max)));
      emitter.emit(Event.metric("kept", "pad", pad(600_000)));
      emitter.emit(Event.metric("overflow", "pad", pad(600_000)));
      emitter.flush();
    }

    // Only kept arrives, and emit threw for neither dropped event.
    assertEquals(Collections.singletonList("kept"), posts.poll().metrics());
    assertNull(posts.poll());
  }

  @Test
  void closePostsWhatIsBufferedAndRejectsLaterEvents() throws Exception
  {
    // Not in try-with-resources, so emit can still be called after close.
    final Emitter emitter = Emitter.clarityEmitter(config().build(), "svc");
    emitter.emit(Event.metric("a"));
    emitter.close();

    // close posted the buffered event without an explicit flush.
    assertEquals(Collections.singletonList("a"), posts.poll().metrics());
    // After close, emit is expected to throw RejectedExecutionException instead of buffering.
    assertThrows(RejectedExecutionException.class, () -> emitter.emit(Event.metric("b")));
  }

  @Test
  void unauthorizedAnswerIsLoggedAndTheBatchRetried() throws Exception
  {
    // Only the first POST gets 401; the retry falls through to otherwise, which is 200.
    statuses.add(401);
    final ByteArrayOutputStream err = new ByteArrayOutputStream();
    final PrintStream old = System.err;
    // System.err is swapped for a buffer to capture the log, and restored in finally even if the
    // emitter throws.
    System.setErr(new PrintStream(err, true));
    try (Emitter emitter = Emitter.clarityEmitter(config().build(), "svc")) {
      emitter.emit(Event.metric("a"));
      emitter.flush();
    }
    finally {
      System.setErr(old);
    }

    final String logged = err.toString("UTF-8");
    // The message must name the configured URL with this run's port; logged is passed as the
    // failure message so a mismatch shows what was written.
    assertTrue(logged.contains("Received HTTP status 401 from [http://127.0.0.1:" + server.getAddress().getPort() + "/events]. Please check your credentials."), logged);
    // The 401 attempt was not recorded, so this single post is the retry carrying the same event.
    assertEquals(Collections.singletonList("a"), posts.poll().metrics());
    assertNull(posts.poll());
  }

  @Test
  void flushTimesOutWhileTheServerRefusesTheBatch() throws Exception
  {
    // Every POST now gets 500, so the batch cannot be accepted within the flush timeout.
    otherwise = 500;
    try (Emitter emitter = Emitter.clarityEmitter(config().flushTimeout(1000).build(), "svc")) {
      emitter.emit(Event.metric("a"));
      // flush is expected to give up after flushTimeout, 1000 ms, and throw IOException with this
      // message.
      final IOException e = assertThrows(IOException.class, emitter::flush);
      assertEquals("Timed out after [1000] millis during flushing", e.getMessage());
      assertNull(posts.poll());
      // lets the retried batch through, so close() ends
      otherwise = 200;
    }
    // The batch arrives after close, so the timed-out flush kept the event rather than dropping
    // it.
    assertEquals(Collections.singletonList("a"), posts.poll().metrics());
  }
}
