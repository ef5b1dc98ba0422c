/*
 * Immutable metric event made through a reusable Builder, which starts from the current time, the
 * "metrics" feed, an empty attribute map and the given name and value. Setters overwrite those
 * values, and build() checks them and copies them into the event. toMap() merges attributes and
 * core fields into the flat map that emitters log.
 */
package io.imply.telemetry;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class MetricEvent implements Event
{
  final static String DEFAULT_FEED = "metrics";

  private final Instant time;
  private final String feed;
  private final String metric;
  private final Number value;
  private final Map<String, Object> attributes;

  private MetricEvent(Instant time, String feed, String title, Number value, Map<String, Object> attributes)
  {
    // Setters accept null, so a null given to the builder, as in time(null), only surfaces here as
    // a NullPointerException from build().
    this.time = Objects.requireNonNull(time, "time cannot be null");
    this.feed = Objects.requireNonNull(feed, "feed cannot be null");
    this.metric = Objects.requireNonNull(title, "metric cannot be null");
    this.value = Objects.requireNonNull(value, "value cannot be null");
    // A copy of the builder's map, so adding attributes through the same builder after build()
    // leaves this event unchanged.
    this.attributes = new HashMap<>(Objects.requireNonNull(attributes, "attributes cannot be null"));
  }

  public static Builder builder(String metric)
  {
    // A value of 1 makes a metric without an explicit value count one occurrence.
    return builder(metric, 1);
  }
  public static Builder builder(String metric, Number value)
  {
    return new Builder(metric, value);
  }

  public Instant getTime()
  {
    return time;
  }

  @Override
  public String getFeed()
  {
    return feed;
  }

  public String getMetric()
  {
    return metric;
  }

  public Number getValue()
  {
    return value;
  }

  public Map<String, Object> getAttributes()
  {
    // Hands out a copy so callers cannot change this event's attributes.
    return new HashMap<>(attributes);
  }

  @Override
  public Map<String, Object> toMap()
  {
    Map<String, Object> map = new HashMap<>();
    // Attributes go in first so the core keys win on a clash: an attribute "value" of 5 is
    // overwritten by the metric's own value.
    map.putAll(attributes);
    map.put("metric", metric);
    map.put("value", value);
    map.put("timestamp", time.toString());
    return map;
  }

  @Override
  public String toString()
  {
    return "MetricEvent{" +
        "metric='" + metric + '\'' +
        ", value=" + value +
        ", time=" + time +
        ", feed='" + feed + '\'' +
        ", attributes=" + attributes +
        '}';
  }

  public static class Builder
  {
    private Instant time;
    private String feed;
    private String metric;
    private Number value;
    private Map<String, Object> attributes;

    private Builder(String metric, Number value)
    {
      this.time = Instant.now();
      this.feed = MetricEvent.DEFAULT_FEED;
      this.attributes = new HashMap<>();
      this.metric = metric;
      this.value = value;
    }

    public Builder time(Instant time)
    {
      this.time = time;
      return this;
    }

    public Builder feed(String feed)
    {
      this.feed = feed;
      return this;
    }

    public Builder metric(String metric)
    {
      this.metric = metric;
      return this;
    }

    public Builder value(Number value)
    {
      this.value = value;
      return this;
    }

    public <K,V> Builder attributes(Map<K, V> attributes)
    {
      // Replaces rather than merges earlier attributes; keys become strings, so keys 1 and "1"
      // collide and Collectors.toMap throws IllegalStateException.
      this.attributes = attributes.entrySet().stream()
          .collect(Collectors.toMap(e -> e.getKey().toString(), Map.Entry::getValue));
      return this;
    }

    public Builder addAttribute(Object name, Object value)
    {
      // A null name throws NullPointerException; a repeated name overwrites its earlier value.
      this.attributes.put(name.toString(), value);
      return this;
    }

    public MetricEvent build()
    {
      return new MetricEvent(time, feed, metric, value, attributes);
    }
  }
}
