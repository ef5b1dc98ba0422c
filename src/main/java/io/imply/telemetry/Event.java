package io.imply.telemetry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public interface Event
{
  // Joins the non-null, non-empty parts with '.'
  static String name(String name, String ...names) {
    List<String> parts = new ArrayList<>();
    parts.add(Objects.requireNonNull(name, "name cannot be null"));
    // A null varargs array itself (not just a null element) throws NullPointerException here.
    parts.addAll(Arrays.asList(names));
    return parts.stream()
               .filter(Objects::nonNull)
               .filter(s -> !s.isEmpty())
               .collect(Collectors.joining("."));
  }

  static String name(Class<?> clazz, String ...names) {
    // Class.getName() is the binary name, so a nested class yields "pkg.Outer$Inner" before the
    // extra parts are appended.
    return name(clazz.getName(), names);
  }

  /**
   * Create a metric with count 1 and no attributes
   *
   * @param metric Metric title - suggest using reverse dns format for namespacing, eg "io.imply.example.user-listing-samples"
   *
   * @return a MetricEvent
   */
  static Event metric(String metric) {
    // The value defaults to the Integer 1, taken from MetricEvent.builder(String).
    return MetricEvent.builder(metric).build();
  }

  /**
   * Create a metric with a value and no attributes
   *
   * @param metric Metric title - suggest using reverse dns format for namespacing, eg "io.imply.example.user-listing-samples"
   * @param value Value
   *
   * @return a MetricEvent
   */
  static Event metric(String metric, Number value) {
    // The value must be non-null, or build() throws NullPointerException.
    return MetricEvent.builder(metric, value).build();
  }

  /**
   * Create a metric with a value and attributes
   *
   * @param metric Metric title - suggest using reverse dns format for namespacing, eg "io.imply.example.user-listing-samples"
   * @param value Value
   * @param attributes Attributes
   *
   * @return a MetricEvent
   */
  static <K,V> Event metric(String metric, Number value, Map<K, V> attributes) {
    // A call like metric("m", 5, map) resolves here rather than to the key/value overload, because
    // Number and Map are more specific than Object.
    return MetricEvent.builder(metric, value).attributes(attributes).build();
  }

  /**
   * Create a metric with a value and attributes
   *
   * @param metric Metric title - suggest using reverse dns format for namespacing, eg "io.imply.example.user-listing-samples"
   * @param value Value
   * @param k1 key for attribute 1
   * @param v1 value for attribute 1
   *
   * @return a MetricEvent
   */
  static Event metric(String metric, Number value, Object k1, Object v1) {
    // The value-plus-pairs overloads take 2+2n arguments and the pairs-only ones take 1+2n, so
    // their arities never collide. Keys are stored via toString(), so a null key throws.
    return MetricEvent.builder(metric, value).addAttribute(k1, v1).build();
  }

  /**
   * Create a metric with a value and attributes
   *
   * @param metric Metric title - suggest using reverse dns format for namespacing, eg "io.imply.example.user-listing-samples"
   * @param value Value
   * @param k1 key for attribute 1
   * @param v1 value for attribute 1
   * @param k2 key for attribute 2
   * @param v2 value for attribute 2
   * @return a MetricEvent
   */
  static Event metric(String metric, Number value, Object k1, Object v1, Object k2, Object v2) {
    // A repeated key overwrites the earlier value, because addAttribute puts into a map.
    return MetricEvent.builder(metric, value).addAttribute(k1, v1).addAttribute(k2, v2).build();
  }

  /**
   * Create a metric with a value and attributes
   *
   * @param metric Metric title - suggest using reverse dns format for namespacing, eg "io.imply.example.user-listing-samples"
   * @param value Value
   * @param k1 key for attribute 1
   * @param v1 value for attribute 1
   * @param k2 key for attribute 2
   * @param v2 value for attribute 2
   * @param k3 key for attribute 3
   * @param v3 value for attribute 3
   *
   * @return a MetricEvent
   */
  static Event metric(String metric, Number value, Object k1, Object v1, Object k2, Object v2, Object k3, Object v3) {
    return MetricEvent.builder(metric, value).addAttribute(k1, v1).addAttribute(k2, v2).addAttribute(k3, v3).build();
  }

  /**
   * Create a metric with a value and attributes
   *
   * @param metric Metric title - suggest using reverse dns format for namespacing, eg "io.imply.example.user-listing-samples"
   * @param value Value
   * @param k1 key for attribute 1
   * @param v1 value for attribute 1
   * @param k2 key for attribute 2
   * @param v2 value for attribute 2
   * @param k3 key for attribute 3
   * @param v3 value for attribute 3
   * @param k4 key for attribute 4
   * @param v4 value for attribute 4
   *
   * @return a MetricEvent
   */
  static Event metric(String metric, Number value, Object k1, Object v1, Object k2, Object v2, Object k3, Object v3, Object k4, Object v4) {
    return MetricEvent.builder(metric, value).addAttribute(k1, v1).addAttribute(k2, v2).addAttribute(k3, v3).addAttribute(k4, v4).build();
  }

  /**
   * Create a metric with a value and attributes
   *
   * @param metric Metric title - suggest using reverse dns format for namespacing, eg "io.imply.example.user-listing-samples"
   * @param value Value
   * @param k1 key for attribute 1
   * @param v1 value for attribute 1
   * @param k2 key for attribute 2
   * @param v2 value for attribute 2
   * @param k3 key for attribute 3
   * @param v3 value for attribute 3
   * @param k4 key for attribute 4
   * @param v4 value for attribute 4
   * @param k5 key for attribute 5
   * @param v5 value for attribute 5
   *
   * @return a MetricEvent
   */
  static Event metric(String metric, Number value, Object k1, Object v1, Object k2, Object v2, Object k3, Object v3, Object k4, Object v4, Object k5, Object v5) {
    return MetricEvent.builder(metric, value).addAttribute(k1, v1).addAttribute(k2, v2).addAttribute(k3, v3).addAttribute(k4, v4).addAttribute(k5, v5).build();
  }

  /**
   * Create a metric with count 1 and custom attributes
   *
   * @param metric Metric title - suggest using reverse dns format for namespacing, eg "io.imply.example.user-listing-samples"
   *
   * @return a MetricEvent
   */
  static <K,V> Event metric(String metric, Map<K,V> attributes) {
    // Unlike addAttribute, a null attribute value or two keys with equal toString() (e.g. 1 and
    // "1") makes the collector throw.
    return MetricEvent.builder(metric).attributes(attributes).build();
  }


  /**
   * Value is 1; keys become strings via toString().
   */
  static Event metric(String metric, Object k1, Object v1) {
    return MetricEvent.builder(metric).addAttribute(k1, v1).build();
  }

  static Event metric(String metric, Object k1, Object v1, Object k2, Object v2) {
    return MetricEvent.builder(metric).addAttribute(k1, v1).addAttribute(k2, v2).build();
  }

  static Event metric(String metric, Object k1, Object v1, Object k2, Object v2, Object k3, Object v3) {
    return MetricEvent.builder(metric).addAttribute(k1, v1).addAttribute(k2, v2).addAttribute(k3, v3).build();
  }

  static Event metric(String metric, Object k1, Object v1, Object k2, Object v2, Object k3, Object v3, Object k4, Object v4) {
    return MetricEvent.builder(metric).addAttribute(k1, v1).addAttribute(k2, v2).addAttribute(k3, v3).addAttribute(k4, v4).build();
  }

  static Event metric(String metric, Object k1, Object v1, Object k2, Object v2, Object k3, Object v3, Object k4, Object v4, Object k5, Object v5) {
    return MetricEvent.builder(metric).addAttribute(k1, v1).addAttribute(k2, v2).addAttribute(k3, v3).addAttribute(k4, v4).addAttribute(k5, v5).build();
  }

  /**
   * Convert to a map of properties
   *
   * @return map of properties
   */
  Map<String, Object> toMap();

  /**
   * Feed name this event should be published to
   *
   * @return feed name
   */
  String getFeed();
}
