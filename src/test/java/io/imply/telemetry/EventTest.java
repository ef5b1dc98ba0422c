/*
 * Checks how events become the flat map that emitters send. The Event.metric factories and
 * MetricEvent.builder put metric, value and the given attributes into toMap, with value 1 when
 * none is given and the feed MetricEvent.DEFAULT_FEED when none is set. The feed is read through
 * getFeed and never appears in the map, and the metric, value and timestamp entries override
 * attributes with the same keys. An event already built stays unchanged when its builder is
 * reused, and Event.name joins its parts with dots.
 */
package io.imply.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EventTest
{
  @Test
  void metricFactoriesBuildTheEventsMap()
  {
    assertEquals(1, Event.metric("m").toMap().get("value"));

    // Attribute keys and values alternate after the value; Attribute.ORGANIZATION_ID appears in
    // the map as organization_id.
    final Map<String, Object> pairs = Event.metric("m", 5, Attribute.ORGANIZATION_ID, "o", Attribute.USER_ID, "u").toMap();
    assertEquals("m", pairs.get("metric"));
    assertEquals(5, pairs.get("value"));
    assertEquals("o", pairs.get("organization_id"));
    assertEquals("u", pairs.get("user_id"));

    final Event fromMap = Event.metric("m", Collections.singletonMap(Attribute.PROJECT_ID, "p"));
    assertEquals("p", fromMap.toMap().get("project_id"));
    assertEquals(1, fromMap.toMap().get("value"));
    assertEquals(MetricEvent.DEFAULT_FEED, fromMap.getFeed());
  }

  @Test
  void builderSetsFeedAndTime()
  {
    final Instant time = Instant.parse("2020-01-01T00:00:00Z");
    final MetricEvent event = MetricEvent.builder("m", 2.5).feed("f").time(time).addAttribute("a", 1).build();

    assertEquals("f", event.getFeed());
    final Map<String, Object> expected = new HashMap<>();
    expected.put("metric", "m");
    expected.put("value", 2.5);
    // The time is written as an ISO-8601 string, not as an Instant.
    expected.put("timestamp", "2020-01-01T00:00:00Z");
    expected.put("a", 1);
    assertEquals(expected, event.toMap());
  }

  @Test
  void reservedEntriesWinOverAttributesAndFeedStaysOut()
  {
    // Each attribute tries to overwrite a reserved key; the builder's own metric, value and time
    // must win.
    final Map<String, Object> map = MetricEvent.builder("m", 3)
        .time(Instant.EPOCH)
        .addAttribute("metric", "x")
        .addAttribute("value", "x")
        .addAttribute("timestamp", "x")
        .build()
        .toMap();

    assertEquals("m", map.get("metric"));
    assertEquals(3, map.get("value"));
    assertEquals("1970-01-01T00:00:00Z", map.get("timestamp"));
    assertFalse(map.containsKey("feed"));
  }

  @Test
  void reusingTheBuilderLeavesBuiltEventsUnchanged()
  {
    final MetricEvent.Builder builder = MetricEvent.builder("m");
    final MetricEvent first = builder.addAttribute("a", 1).build();
    builder.addAttribute("b", 2);

    assertFalse(first.toMap().containsKey("b"));
    assertEquals(2, builder.build().toMap().get("b"));
  }

  @Test
  void nameJoinsNonEmptyParts()
  {
    // Empty and null parts are skipped, so no doubled dots appear.
    assertEquals("a.b.c", Event.name("a", "", null, "b", "c"));
    // A Class part contributes its binary name, with $ before a nested class.
    assertEquals("io.imply.telemetry.ClarityEmitterConfig$Builder.x", Event.name(ClarityEmitterConfig.Builder.class, "x"));
  }
}
