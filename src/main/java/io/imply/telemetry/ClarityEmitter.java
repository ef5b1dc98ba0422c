package io.imply.telemetry;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffers encoded events in memory and posts them as JSON arrays in batches from a single
 * scheduled thread; events that do not fit in the buffer are dropped and counted.
 */
public class ClarityEmitter implements Emitter
{
  private static final Logger log = LoggerFactory.getLogger(ClarityEmitter.class);
  private static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger();

  /**
   * Milliseconds between "buffer full" error logs, so a stream of drops logs at most once per 30
   * seconds.
   */
  private static final long BUFFER_FULL_WARNING_THROTTLE = 30_000;

  /**
   * Used only to jitter the flush period, so emitters started together do not flush in lockstep.
   */
  private static final Random RANDOM = new SecureRandom();

  // number of consecutive HTTP 429s after which they are logged as warnings
  private static final long CONSECUTIVE_TOO_MANY_REQUESTS_WARN = 12;

  // maximum event size
  static final int MAX_EVENT_SIZE = (1024 * 1024) - 1024;

  // shared json mapper, should be threadsafe
  private final ObjectMapper jsonMapper = new ObjectMapper();

  // executor to run flushes
  private final ScheduledExecutorService exec;

  // queue of events to flush
  private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();

  // size of buffered events, in bytes
  private final AtomicLong bufferedSize = new AtomicLong(0);

  // lock used to ensure queued and bufferedSize stays in sync. 'synchronized' also ensures memory is consistent
  private final Object sizeLock = new Object();

  // number of events dropped since the last buffer full warning
  private final AtomicInteger droppedEvents = new AtomicInteger(0);

  // number of buffered bytes required to flush
  private final long bufferedBytesForFlush;

  // when we last logged about events being dropped due to a full buffer
  private final AtomicLong lastBufferFullWarning = new AtomicLong(0);

  // number of runnables (and optionally executing attempts) referencing the emitting runnable.
  // when this reaches 0, the emitting runnable must be resubmitted.
  private final AtomicInteger emittingRunnableRefCount = new AtomicInteger(0);

  // how many consecutive HTTP 429s (too many requests) we've received
  private final AtomicLong consecutiveTooManyRequests = new AtomicLong(0);

  private final ClarityEmitterConfig config;
  private final String serviceName;
  private final String credentials;
  private final CheckedSupplier<URLConnection, IOException> connectionSupplier;

  public ClarityEmitter(ClarityEmitterConfig config, String serviceName)
  {
    // Validates before the public path opens connections, so a config with a null baseUrl fails
    // here with a clear message.
    this(
        Objects.requireNonNull(config, "config cannot be null").validate(),
        serviceName,
        config.baseUrl::openConnection,
        () -> Executors.newSingleThreadScheduledExecutor(new EmitterThreadFactory())
    );
  }

  /**
   * Connection and executor suppliers are injectable so the HTTP and scheduling sides can be
   * replaced.
   */
  ClarityEmitter(
      ClarityEmitterConfig config,
      String serviceName,
      CheckedSupplier<URLConnection, IOException> connectionSupplier,
      Supplier<ScheduledExecutorService> executorSupplier
  )
  {
    this.config = config;
    this.serviceName = Objects.requireNonNull(serviceName, "serviceName cannot be null");
    this.connectionSupplier = connectionSupplier;

    this.exec = executorSupplier.get();
    // With the defaults, 20 MiB at 25% gives 5,242,880 bytes; a percentage of 0 makes every emit
    // eligible to trigger a flush.
    this.bufferedBytesForFlush = (long) (config.maxBufferSize * config.flushBufferPercentFull / 100.0);

    this.credentials = Base64.getEncoder().encodeToString(
        String.format("%s:%s", config.username, config.password).getBytes(StandardCharsets.UTF_8)
    );

    // 0.8 - 1.2 multiplier
    final long period = Math.max(1L, (long) (config.flushMillis * ((RANDOM.nextDouble() * 0.4) + 0.8)));

    exec.scheduleWithFixedDelay(new ScheduledEmittingRunnable(), period, period, TimeUnit.MILLISECONDS);
  }

  /**
   * Non-blocking: the event is buffered or dropped, and at most one size-triggered flush is
   * submitted at a time.
   */
  @Override
  public void emit(Event event)
  {
    // we're closed, fail fast
    if (exec.isShutdown()) {
      throw new RejectedExecutionException("Emitter is closed");
    }

    final Optional<byte[]> data = encodeEvent(Objects.requireNonNull(event, "Event cannot be null"));

    // indicates encoding it was too large, so just don't do anything
    if (!data.isPresent()) {
      return;
    }

    if (!enqueue(data.get())) {
      // event couldn't be buffered, so it was dropped
      droppedEvents.incrementAndGet();
    }

    // check if buffer either contains enough bytes to flush, or contains enough events to flush
    if (config.flushCount > 0 && queue.size() >= config.flushCount && emittingRunnableRefCount.compareAndSet(0, 1)) {
      // if flushCount > 0, flush whenever we exceed the configured number of events
      log.info(
          "Buffer flushCount [{} >= {}] exceeded, flushing.",
          queue.size(),
          config.flushCount
      );

      exec.submit(new EmittingRunnable());
    } else if (bufferedSize.get() >= bufferedBytesForFlush && emittingRunnableRefCount.compareAndSet(0, 1)) {
      if (log.isInfoEnabled()) {
        // if a flush occurs, increment emittingRunnableRefCount and submit a new task
        log.info(
            "Buffer flushBufferPercentFull [{} >= {}] exceeded, flushing.",
            new DecimalFormat("#.##").format(((double) bufferedSize.get() / config.maxBufferSize) * 100),
            config.flushBufferPercentFull
        );
      }

      exec.submit(new EmittingRunnable());
    }

    // this is here instead of the above block, so that logging occurs even if it's overflowed.
    // 'newValue' will possibly be lastLog. this is an 'interesting trick' where we abuse
    // the return of 'newValue' to reduce the amount of AtomicLongs we need to hold onto and write to.
    lastBufferFullWarning.getAndUpdate((long lastLog) -> {
      long now = System.currentTimeMillis();

      if (droppedEvents.get() > 0 && lastLog + BUFFER_FULL_WARNING_THROTTLE < now) {
        log.error("Buffer full: dropped {} events!", droppedEvents.get());

        droppedEvents.set(0);

        // return updated last
        return now;
      } else {
        // we either didn't drop any, or didn't update time, so return the original value
        return lastLog;
      }
    });
  }

  /**
   * The size check and offer run under sizeLock together with the drain in EmittingRunnable.emit,
   * so bufferedSize never counts events already taken.
   */
  private boolean enqueue(byte[] event)
  {
    synchronized (sizeLock) {
      if (bufferedSize.get() + event.length <= config.maxBufferSize && queue.offer(event)) {
        bufferedSize.addAndGet(event.length);
        return true;
      } else {
        return false;
      }
    }
  }

  private Optional<byte[]> encodeEvent(Event event)
  {
    // build attributes
    final Map<String, Object> map = new HashMap<>(config.attributes);

    // add event
    map.putAll(event.toMap());

    // additional data
    map.put("service", serviceName);
    map.put("feed", event.getFeed());

    final byte[] eventBytes;

    try {
      eventBytes = jsonMapper.writeValueAsBytes(map);
    }
    catch (IOException e) {
      // this should never happen
      throw new AssertionError(e);
    }

    // Oversized events are logged with only their first 1024 bytes and then discarded, never
    // queued.
    if (eventBytes.length > MAX_EVENT_SIZE) {
      if (log.isErrorEnabled()) {
        log.error(
            "Event too large to emit ({} > {}): {} ...",
            eventBytes.length,
            MAX_EVENT_SIZE,
            new String(Arrays.copyOf(eventBytes, 1024), StandardCharsets.UTF_8)
        );
      }

      return Optional.empty();
    }

    return Optional.of(eventBytes);
  }

  /**
   * Blocks up to flushTimeout for a flush of everything buffered; the default timeout is
   * Long.MAX_VALUE, meaning wait indefinitely.
   */
  @Override
  public void flush() throws IOException
  {
    try {
      final Future<?> future = exec.submit(new EmittingRunnable());

      // increment the reference count to ensure the emitting runnable is resubmitted
      // if it's in the process of running
      emittingRunnableRefCount.incrementAndGet();

      future.get(config.flushTimeout, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      // restore thread interrupt state
      Thread.currentThread().interrupt();

      throw new IOException("Thread interrupted while flushing", e);
    }
    catch (ExecutionException e) {
      // this will throw if something goes horribly horribly wrong, so just re-throw it
      throw new IOException("Exception while flushing", e);
    }
    catch (TimeoutException e) {
      throw new IOException(
          String.format(
              "Timed out after [%d] millis during flushing",
              config.flushTimeout
          ),
          e
      );
    }
    catch (RejectedExecutionException e) {
      // we could be closed but a flush was already requested, if the close() code is called before
      // the flush() code, then it will throw a RejectedExecutionException when this flush() block
      // runs submit() as the executor has been shut down.
      // ignoring this error is "safe" because calling close() will ensure all logs have been flushed,
      // so we do not have to do anything here.
    }
  }

  /**
   * Runs one last flush, then shuts the executor down; calling it again returns at once.
   */
  @Override
  public void close() throws IOException
  {
    if (exec.isShutdown()) {
      return;
    }

    // Submitted before shutdown, since a shut-down executor rejects new tasks; tasks already
    // queued still run.
    final Future<?> future = exec.submit(new EmittingRunnable());

    // will cause further emit() calls to fail
    exec.shutdown();

    try {
      future.get(config.flushTimeout, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      // restore thread interrupt state
      Thread.currentThread().interrupt();

      throw new IOException("Thread interrupted while closing", e);
    }
    catch (ExecutionException e) {
      // similar to above, rethrow
      throw new IOException("Exception while closing", e);
    }
    catch (TimeoutException e) {
      throw new IOException(
          String.format(
              "Timed out after [%d] millis during closing",
              config.flushTimeout
          ),
          e
      );
    }
  }

  private class EmittingRunnable implements Runnable
  {
    @Override
    public void run()
    {
      try {
        // The finally always releases the reference held by this task, even when sending throws.
        emit();
      }
      finally {
        emittingRunnableRefCount.decrementAndGet();
      }
    }

    /**
     * This code must never decrement emittingRunnableRefCount. The #run method does that.
     */
    private void emit()
    {
      // Drains the whole queue at once; events emitted afterwards wait for the next flush.
      final LinkedList<byte[]> taken = new LinkedList<>();

      // at most 1 thread will be in this block at any time
      synchronized (sizeLock) {
        queue.drainTo(taken);
        bufferedSize.set(0);
      }

      final Optional<LinkedList<LinkedList<byte[]>>> batches = splitIntoBatches(taken);

      // if there are no events to flush...
      if (!batches.isPresent()) {
        return;
      }

      for (LinkedList<byte[]> batch : batches.get()) {
        // Each batch is retried every 100 ms until it gets a 2xx; only an interrupt stops it, and
        // remaining batches are then lost.
        while (true) {
          try {
            if (sendBatch(batch)) {
              break;
            }
          }
          catch (Exception e) {
            log.warn("Got exception when posting events to [{}], retrying.", config.baseUrl, e);
          }

          try {
            //noinspection BusyWait
            Thread.sleep(100);
          }
          catch (InterruptedException e) {
            // restore thread interrupt state
            Thread.currentThread().interrupt();

            return;
          }
        }
      }
    }

    private boolean sendBatch(LinkedList<byte[]> batch) throws IOException
    {
      // A new connection per attempt, so each retry starts from a fresh request.
      final HttpURLConnection con = (HttpURLConnection) connectionSupplier.get();

      con.setRequestMethod("POST");
      con.setDoOutput(true);

      con.setRequestProperty("Content-Type", "application/json");
      con.setRequestProperty("Authorization", String.format("Basic %s", credentials));

      if (ClarityEmitterConfig.Compression.GZIP.equals(config.compression)) {
        con.setRequestProperty("Content-Encoding", "gzip");
      }

      try (OutputStream os = con.getOutputStream()) {
        os.write(maybeEncodeData(serializeBatch(batch)));
      }

      final String output;
      final int code = con.getResponseCode();
      // Takes the status first: getInputStream throws on statuses of 400 and over, whose body comes
      // from getErrorStream instead, which is null when the answer has no body.
      final InputStream body = code < 400 ? con.getInputStream() : con.getErrorStream();
      try (BufferedReader br = new BufferedReader(new InputStreamReader(body != null ? body : new ByteArrayInputStream(new byte[0]), StandardCharsets.UTF_8))) {
        output = br.lines().collect(Collectors.joining("\n")).trim();
      }

      if (code == 401) {
        log.warn(
            "Received HTTP status 401 from [{}]. Please check your credentials.",
            config.baseUrl
        );
      } else if (code == 413) {
        log.warn(
            "Received HTTP status 413 from [{}]. Batch size of [{}] may be too large, try decreasing.",
            config.baseUrl,
            config.maxBatchSize
        );
      } else if (code == 429) {
        // The counter is shared across batches and only reset by a 2xx, so the 12th 429 in a row
        // onward logs at warn.
        long currentTooManyRequests = consecutiveTooManyRequests.incrementAndGet();

        // log at info level until enough consecutive 429s have been received, then warn
        if (currentTooManyRequests < CONSECUTIVE_TOO_MANY_REQUESTS_WARN) {
          log.info(
              "Received HTTP status 429 from [{}] with message [{}], trying again soon.",
              config.baseUrl,
              output
          );
        } else {
          log.warn(
              "Received HTTP status 429 from [{}] with message [{}], trying again soon.",
              config.baseUrl,
              output
          );
        }
      } else if (code / 100 == 2) {
        consecutiveTooManyRequests.set(0);

        // event(s) were posted
        return true;
      } else {
        // any other status
        log.warn(
            "Received HTTP status {} from [{}] with message [{}].",
            code,
            config.baseUrl,
            output
        );
      }

      return false;
    }

    /**
     * Greedy in-order packing: with maxBatchSize 10 and events of 6, 3, 4 bytes the batches are
     * [6,3] and [4]. Returns empty when there is nothing to send.
     */
    private Optional<LinkedList<LinkedList<byte[]>>> splitIntoBatches(LinkedList<byte[]> data)
    {
      long currentLength = 0;

      final LinkedList<LinkedList<byte[]>> batches = new LinkedList<>();
      LinkedList<byte[]> batch = new LinkedList<>();

      while (!data.isEmpty()) {
        // start a new batch once the next event would exceed the maximum batch size
        if (data.peek().length + currentLength > config.maxBatchSize) {
          currentLength = 0;
          batches.offer(batch);
          batch = new LinkedList<>();
        }

        final byte[] item = data.poll();

        batch.offer(item);
        currentLength += item.length;
      }

      if (!batch.isEmpty()) {
        batches.add(batch);
      }

      if (!batches.isEmpty()) {
        return Optional.of(batches);
      } else {
        return Optional.empty();
      }
    }

    /**
     * Joins already-encoded JSON objects into one JSON array without re-parsing them.
     */
    private byte[] serializeBatch(LinkedList<byte[]> batch)
    {
      try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        boolean first = true;
        output.write('[');

        for (byte[] event : batch) {
          if (first) {
            first = false;
          } else {
            output.write(',');
          }

          output.write(event);
        }

        output.write(']');

        return output.toByteArray();
      }
      catch (IOException e) {
        throw new EmitterException(e);
      }
    }

    private byte[] maybeEncodeData(byte[] data) throws IOException
    {
      if (ClarityEmitterConfig.Compression.NONE.equals(config.compression)) {
        return data;
      } else if (ClarityEmitterConfig.Compression.GZIP.equals(config.compression)) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        // The gzip stream must be closed before toByteArray so the trailer is written.
        try (GZIPOutputStream output = new GZIPOutputStream(bytes)) {
          output.write(data);
        }

        return bytes.toByteArray();
      } else {
        // should not happen with a valid config, but just in case...
        throw new EmitterException("Unknown compression type");
      }
    }
  }

  /**
   * Special EmittingRunnable subclass that increments {@link #emittingRunnableRefCount} when the #run method is
   * invoked, balancing the decrement done by {@link EmittingRunnable#run}.
   */
  private class ScheduledEmittingRunnable extends EmittingRunnable
  {
    @Override
    public void run()
    {
      // Scheduled runs are not counted by emit() or flush(), so this increment balances the
      // decrement in run.
      emittingRunnableRefCount.incrementAndGet();

      super.run();
    }
  }

  private static class EmitterThreadFactory implements ThreadFactory
  {
    @Override
    public Thread newThread(Runnable r)
    {
      final Thread thread = new Thread(
          r,
          String.format(
              "ImplyTelemetryEmitter-%d",
              INSTANCE_COUNTER.incrementAndGet()
          )
      );

      // Daemon threads do not keep the JVM alive; events not flushed through close() can be lost
      // at exit.
      thread.setDaemon(true);

      return thread;
    }
  }
}
