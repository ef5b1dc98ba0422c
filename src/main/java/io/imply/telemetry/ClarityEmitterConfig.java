/*
 * Holds the emitter's flush, batching, buffer, compression and connection settings, built through
 * a Builder whose unset (null) fields are filled first from system properties and then from
 * defaults. Builder.build hands its boxed fields to the private constructor, which resolves each
 * one through getSystemOrDefault, copies the attributes map, parses baseUrl and finally calls
 * validate, so a built config has passed the range and non-null checks. toBuilder copies a config
 * back into a Builder so it can be adjusted and rebuilt; the no-argument constructor gives
 * defaults with no URL or credentials, which isEmpty reports.
 */
package io.imply.telemetry;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public class ClarityEmitterConfig
{
  // default flush functionality: every minute, every 500 events, or every 25% full
  private static final long DEFAULT_FLUSH_MILLIS = 60 * 1000;
  /**
   * A flushCount of 0 passes validate and turns off count-triggered flushing, since the emitter
   * only compares the queue size when flushCount is above zero.
   */
  private static final int DEFAULT_FLUSH_COUNT = 500;
  /**
   * With the 20MB default buffer, 25 percent means a flush is triggered once 20,971,520 * 25 / 100
   * = 5,242,880 bytes are buffered.
   */
  private static final int DEFAULT_FLUSH_BUFFER_PERCENT_FULL = 25;

  // default flush timeout -- never
  private static final long DEFAULT_FLUSH_TIMEOUT = Long.MAX_VALUE;

  // max batch size per post, default 5MB
  private static final int DEFAULT_MAX_BATCH_SIZE = 5 * 1024 * 1024;

  // max buffer size, default 20MB
  private static final long DEFAULT_MAX_BUFFER_SIZE = 20 * 1024 * 1024;

  /**
   * GZIP makes the emitter compress each serialized batch and send a gzip Content-Encoding header;
   * NONE posts the JSON array unchanged.
   */
  public enum Compression {
    NONE,
    GZIP
  }

  // gzip by default
  private static final Compression DEFAULT_COMPRESSION = Compression.GZIP;

  // actual data
  @JsonProperty
  final long flushMillis;
  @JsonProperty
  final int flushCount;
  /**
   * Percent of maxBufferSize that triggers a flush; at 0 the byte threshold is 0, so every emit
   * can start one.
   */
  @JsonProperty
  final int flushBufferPercentFull;
  /**
   * Milliseconds that flush() and close() wait on the emitting task before throwing IOException.
   */
  @JsonProperty
  final long flushTimeout;
  /**
   * Bytes of events packed into one POST; the emitter starts a new batch when the next event would
   * push the running total past this limit.
   */
  @JsonProperty
  final int maxBatchSize;
  /**
   * Total bytes of encoded events allowed in the queue; an event that would exceed it is dropped
   * and counted.
   */
  @JsonProperty
  final long maxBufferSize;
  @JsonProperty
  final Compression compression;
  /**
   * Put into each event's JSON map before the event's own fields, so event keys, and then service
   * and feed, override attributes of the same name.
   */
  @JsonProperty
  final Map<String, Object> attributes;
  @JsonProperty
  final URL baseUrl;
  /**
   * Joined with password as username:password and Base64-encoded into the Basic Authorization
   * header.
   */
  @JsonProperty
  final String username;
  @JsonProperty
  final String password;

  // no public constructor, use builder() or defaultConfig() instead
  private ClarityEmitterConfig()
  {
    this.flushMillis = DEFAULT_FLUSH_MILLIS;
    this.flushCount = DEFAULT_FLUSH_COUNT;
    this.flushBufferPercentFull = DEFAULT_FLUSH_BUFFER_PERCENT_FULL;
    this.flushTimeout = DEFAULT_FLUSH_TIMEOUT;
    this.maxBatchSize = DEFAULT_MAX_BATCH_SIZE;
    this.maxBufferSize = DEFAULT_MAX_BUFFER_SIZE;
    this.compression = DEFAULT_COMPRESSION;
    this.attributes = Collections.emptyMap();
    // Leaves URL and credentials null, so validate fails and isEmpty returns true for such a
    // config.
    this.baseUrl = null;
    this.username = null;
    this.password = null;
  }

  // used by the builder; null arguments fall back to system properties, then to defaults
  private ClarityEmitterConfig(
      Long flushMillis,
      Integer flushCount,
      Integer flushBufferPercentFull,
      Long flushTimeout,
      Integer maxBatchSize,
      Long maxBufferSize,
      Compression compression,
      Map<String, Object> attributes,
      String baseUrl,
      String username,
      String password
  )
  {
    // explicitly set values take precedence over system properties
    this.flushMillis = getSystemOrDefault(flushMillis, DEFAULT_FLUSH_MILLIS, "imply.telemetry.flushMillis");
    // Numeric properties go through Integer.parseInt or Long.parseLong, so a malformed value
    // throws NumberFormatException from build().
    this.flushCount = getSystemOrDefault(flushCount, DEFAULT_FLUSH_COUNT, "imply.telemetry.flushCount");
    this.flushBufferPercentFull = getSystemOrDefault(
        flushBufferPercentFull,
        DEFAULT_FLUSH_BUFFER_PERCENT_FULL,
        "imply.telemetry.flushBufferPercentFull"
    );
    this.flushTimeout = getSystemOrDefault(
        flushTimeout,
        DEFAULT_FLUSH_TIMEOUT,
        "imply.telemetry.flushTimeout"
    );
    this.maxBatchSize = getSystemOrDefault(
        maxBatchSize,
        DEFAULT_MAX_BATCH_SIZE,
        "imply.telemetry.maxBatchSize"
    );
    this.maxBufferSize = getSystemOrDefault(
        maxBufferSize,
        DEFAULT_MAX_BUFFER_SIZE,
        "imply.telemetry.maxBufferSize"
    );
    // A property value is parsed by Compression.valueOf, so it must match a constant name exactly,
    // e.g. GZIP; other text throws IllegalArgumentException.
    this.compression = getSystemOrDefault(
        compression,
        DEFAULT_COMPRESSION,
        "imply.telemetry.compression",
        Compression::valueOf
    );

    // attributes are not read from system properties; a copy of the builder's map, so adding
    // attributes through the same builder after build() leaves this config unchanged.
    this.attributes = new HashMap<>(attributes);

    try {
      // A null after the property lookup throws NullPointerException, while an unparseable string
      // is rethrown as IllegalArgumentException.
      this.baseUrl = new URL(
          Objects.requireNonNull(
              getSystemOrDefault(baseUrl, "imply.telemetry.baseUrl"),
              "baseUrl must be configured, set via imply.telemetry.baseUrl or in builder"
          )
      );
    }
    catch (MalformedURLException e) {
      throw new IllegalArgumentException("baseUrl must be a valid URL", e);
    }
    // Credentials have no default; a missing value stays null and is rejected by validate below.
    this.username = getSystemOrDefault(username, "imply.telemetry.username");
    this.password = getSystemOrDefault(password, "imply.telemetry.password");

    // Because of this call every config returned by build() already satisfies these checks; the
    // emitter's public constructor runs validate again on the config it gets.
    validate();
  }

  // largely just for checking that properties are provided and valid
  ClarityEmitterConfig validate()
  {
    if (this.flushMillis < 1) {
      throw new IllegalArgumentException("flushMillis must be >= 1");
    }

    if (this.flushCount < 0) {
      throw new IllegalArgumentException("flushCount must be >= 0");
    }

    // Both ends are inclusive, so 0 and 100 are accepted.
    if (this.flushBufferPercentFull < 0 || this.flushBufferPercentFull > 100) {
      throw new IllegalArgumentException("flushBufferPercentFull must be between 0 and 100");
    }

    if (this.flushTimeout < 1) {
      throw new IllegalArgumentException("flushTimeout must be >= 1");
    }

    // MAX_EVENT_SIZE is 1,047,552 bytes, so any event that passed the emitter's size check fits
    // within one batch.
    if (this.maxBatchSize < ClarityEmitter.MAX_EVENT_SIZE) {
      throw new IllegalArgumentException(String.format("maxBatchSize must be >= %,d", ClarityEmitter.MAX_EVENT_SIZE));
    }

    // Equal values pass; this keeps the buffer able to hold at least one full batch.
    if (this.maxBufferSize < this.maxBatchSize) {
      throw new IllegalArgumentException("maxBufferSize must be greater than maxBatchSize");
    }

    Objects.requireNonNull(
        this.baseUrl,
        "baseUrl must be configured, set via imply.telemetry.baseUrl or in builder"
    );

    Objects.requireNonNull(
        this.username,
        "username must be configured, set via imply.telemetry.username or in builder"
    );

    Objects.requireNonNull(
        this.password,
        "password must be configured, set via imply.telemetry.password or in builder"
    );

    return this;
  }

  /**
   * Reports validate's outcome without throwing; any RuntimeException, including the
   * NullPointerException for a missing URL or credential, maps to false.
   */
  public boolean isValid()
  {
    try {
      validate();
      return true;
    }
    catch (RuntimeException e) {
      return false;
    }
  }

  public boolean isEmpty()
  {
    // Ignores the numeric settings; true only when URL and both credentials are unset.
    return baseUrl == null && username == null && password == null;
  }

  private Long getSystemOrDefault(Long value, Long defaultValue, String propName)
  {
    return getSystemOrDefault(value, defaultValue, propName, Long::parseLong);
  }

  private Integer getSystemOrDefault(Integer value, Integer defaultValue, String propName)
  {
    return getSystemOrDefault(value, defaultValue, propName, Integer::parseInt);
  }

  private String getSystemOrDefault(String value, String propName)
  {
    // Passes null as the default, so an unset string with no matching property stays null.
    return getSystemOrDefault(value, null, propName, Function.identity());
  }

  /**
   * An explicit value wins, then the named system property run through converter, then
   * defaultValue; e.g. a null flushCount with imply.telemetry.flushCount=100 gives 100, and with
   * no property gives 500.
   */
  private <T> T getSystemOrDefault(T value, T defaultValue, String propName, Function<String, T> converter)
  {
    if (value != null) {
      return value;
    }

    final String prop;

    // system properties are used when no value was given, before falling back to the default
    if ((prop = System.getProperty(propName)) != null) {
      return converter.apply(prop);
    } else {
      return defaultValue;
    }
  }

  public static ClarityEmitterConfig defaultConfig()
  {
    // NOTE: this throws unless baseUrl, username and password are provided via system properties.
    return builder().build();
  }

  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * Needs a non-null baseUrl, since the Builder copy calls toString on it.
   */
  public Builder toBuilder()
  {
    return new Builder(this);
  }

  public static class Builder
  {
    /**
     * Boxed fields stay null until set, which tells the constructor to fall back to a system
     * property or default.
     */
    private Long flushMillis;
    private Integer flushCount;
    private Integer flushBufferPercentFull;
    private Long flushTimeout;
    private Integer maxBatchSize;
    private Long maxBufferSize;
    private Compression compression;

    private Map<String, Object> attributes;

    private String baseUrl;
    private String username;
    private String password;

    private Builder()
    {
      // Starts with an empty mutable map so addAttribute works before attributes() is ever called.
      this.attributes = new HashMap<>();
    }

    private Builder(ClarityEmitterConfig config)
    {
      this.flushMillis = config.flushMillis;
      this.flushCount = config.flushCount;
      this.flushBufferPercentFull = config.flushBufferPercentFull;
      this.flushTimeout = config.flushTimeout;
      this.maxBatchSize = config.maxBatchSize;
      this.maxBufferSize = config.maxBufferSize;
      this.compression = config.compression;
      // Copies the map so edits through the builder never reach the source config.
      this.attributes = new HashMap<>(config.attributes);
      this.baseUrl = config.baseUrl.toString();
      this.username = config.username;
      this.password = config.password;
    }

    public Builder flushMillis(long flushMillis)
    {
      this.flushMillis = flushMillis;
      return this;
    }

    public Builder flushCount(int flushCount)
    {
      this.flushCount = flushCount;
      return this;
    }

    public Builder flushBufferPercentFull(int flushBufferPercentFull)
    {
      this.flushBufferPercentFull = flushBufferPercentFull;
      return this;
    }

    public Builder flushTimeout(long flushTimeout)
    {
      this.flushTimeout = flushTimeout;
      return this;
    }

    public Builder maxBatchSize(int maxBatchSize)
    {
      this.maxBatchSize = maxBatchSize;
      return this;
    }

    public Builder maxBufferSize(long maxBufferSize)
    {
      this.maxBufferSize = maxBufferSize;
      return this;
    }

    public Builder compression(Compression compression)
    {
      this.compression = compression;
      return this;
    }

    public Builder attributes(Map<String, Object> attributes)
    {
      // Replaces any attributes added earlier and copies the given map, so later changes to it are
      // not seen; a null map throws NullPointerException.
      this.attributes = new HashMap<>(attributes);
      return this;
    }

    public Builder addAttribute(String name, Object value)
    {
      // Adds or overwrites one entry in the current map, including a map set through attributes().
      this.attributes.put(name, value);
      return this;
    }

    public Builder baseUrl(String baseUrl)
    {
      // Kept as a string and parsed into a URL only in build(), where a malformed value throws.
      this.baseUrl = baseUrl;
      return this;
    }

    public Builder username(String username)
    {
      this.username = username;
      return this;
    }

    public Builder password(String password)
    {
      this.password = password;
      return this;
    }

    public ClarityEmitterConfig build()
    {
      // Each call builds a new config from the current fields, so one builder can produce several
      // configs; resolution and validation errors surface here.
      return new ClarityEmitterConfig(
          this.flushMillis,
          this.flushCount,
          this.flushBufferPercentFull,
          this.flushTimeout,
          this.maxBatchSize,
          this.maxBufferSize,
          this.compression,
          this.attributes,
          this.baseUrl,
          this.username,
          this.password
      );
    }
  }
}
