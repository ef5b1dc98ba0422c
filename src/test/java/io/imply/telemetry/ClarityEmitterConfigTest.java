/*
 * Checks how ClarityEmitterConfig settles each setting: a value set on the builder beats the
 * matching imply.telemetry.* system property, which beats the built-in default. Tests change
 * system properties, so saveProperties clones them before each test and restoreProperties puts the
 * clone back after, keeping settings from leaking between tests. connected() supplies the three
 * connection settings that building needs, so each test can vary one setting at a time. Bad values
 * are expected as IllegalArgumentException and missing connection settings as
 * NullPointerException, each with an exact message.
 */
package io.imply.telemetry;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClarityEmitterConfigTest
{
  private Properties saved;

  @BeforeEach
  void saveProperties()
  {
    // Cloned rather than kept by reference, because getProperties returns the live object and a
    // later setProperty would change the saved copy too.
    saved = (Properties) System.getProperties().clone();
  }

  @AfterEach
  void restoreProperties()
  {
    System.setProperties(saved);
  }

  private static ClarityEmitterConfig.Builder connected()
  {
    // The URL only has to be well formed here; these tests build configs and never create an
    // emitter that would connect to it.
    return ClarityEmitterConfig.builder().baseUrl("http://127.0.0.1:1/").username("u").password("p");
  }

  @Test
  void builderWinsOverSystemPropertiesWhichWinOverDefaults()
  {
    System.setProperty("imply.telemetry.flushCount", "7");
    System.setProperty("imply.telemetry.maxBatchSize", "2000000");
    System.setProperty("imply.telemetry.compression", "NONE");
    System.setProperty("imply.telemetry.username", "prop-user");

    final ClarityEmitterConfig.Builder builder = connected().flushCount(9).addAttribute("a", 1);
    final ClarityEmitterConfig config = builder.build();
    // Adding b and building again must leave the config built just before holding only a, as the
    // attributes assertion below checks.
    builder.addAttribute("b", 2).build();

    // flushCount 9 and username u come from the builder over the properties 7 and prop-user;
    // maxBatchSize and compression, not set on the builder, come from properties; flushMillis,
    // flushTimeout and maxBufferSize show the defaults.
    assertEquals(9, config.flushCount);
    assertEquals("u", config.username);
    assertEquals(2000000, config.maxBatchSize);
    assertEquals(ClarityEmitterConfig.Compression.NONE, config.compression);
    assertEquals(60_000, config.flushMillis);
    assertEquals(Long.MAX_VALUE, config.flushTimeout);
    assertEquals(20 * 1024 * 1024, config.maxBufferSize);
    assertEquals(Collections.singletonMap("a", 1), config.attributes);
  }

  @Test
  void defaultConfigNeedsTheConnectionSettings()
  {
    final String[] names = {"baseUrl", "username", "password"};
    final String[] values = {"http://127.0.0.1:1/", "u", "p"};
    // Each pass sets two of the three connection properties, so defaultConfig must name the one
    // left out; for example missing = 1 sets baseUrl and password and expects the username
    // message.
    for (int missing = 0; missing < names.length; missing++) {
      // Starts every pass from the saved copy, so a property set by an earlier pass cannot fill
      // the one meant to be missing.
      System.setProperties((Properties) saved.clone());
      for (int i = 0; i < names.length; i++) {
        if (i != missing) {
          System.setProperty("imply.telemetry." + names[i], values[i]);
        }
      }
      final NullPointerException e = assertThrows(NullPointerException.class, ClarityEmitterConfig::defaultConfig);
      assertEquals(
          names[missing] + " must be configured, set via imply.telemetry." + names[missing] + " or in builder",
          e.getMessage()
      );
    }

    // The last pass left baseUrl and username set, so adding password completes what defaultConfig
    // needs.
    System.setProperty("imply.telemetry.password", "p");
    final ClarityEmitterConfig config = ClarityEmitterConfig.defaultConfig();
    assertEquals("http://127.0.0.1:1/", config.baseUrl.toString());
    assertEquals("u", config.username);
    assertEquals("p", config.password);
  }

  @Test
  void validateRejectsEachBadSetting()
  {
    // MAX_EVENT_SIZE is the smallest maxBatchSize the expected message allows, so min - 1 is the
    // first rejected value.
    final int min = ClarityEmitter.MAX_EVENT_SIZE;
    // assertAll runs every case even when one fails and reports all failures together.
    assertAll(
        rejects("flushMillis must be >= 1", b -> b.flushMillis(0)),
        rejects("flushCount must be >= 0", b -> b.flushCount(-1)),
        rejects("flushBufferPercentFull must be between 0 and 100", b -> b.flushBufferPercentFull(-1)),
        rejects("flushBufferPercentFull must be between 0 and 100", b -> b.flushBufferPercentFull(101)),
        rejects("flushTimeout must be >= 1", b -> b.flushTimeout(0)),
        rejects(String.format("maxBatchSize must be >= %,d", min), b -> b.maxBatchSize(min - 1)),
        rejects("maxBufferSize must be greater than maxBatchSize", b -> b.maxBatchSize(min).maxBufferSize(min - 1)),
        rejects("baseUrl must be a valid URL", b -> b.baseUrl("not a url"))
    );
    // Boundary values that pass: flushCount 0, flushBufferPercentFull 100, and maxBufferSize equal
    // to maxBatchSize at MAX_EVENT_SIZE.
    assertTrue(connected().flushCount(0).flushBufferPercentFull(100).maxBatchSize(min).maxBufferSize(min).build().isValid());
  }

  private static org.junit.jupiter.api.function.Executable rejects(
      String message,
      UnaryOperator<ClarityEmitterConfig.Builder> change
  )
  {
    // Returned as an Executable for assertAll; each case starts from a fresh connected() builder,
    // so only the one changed setting is invalid.
    return () -> assertEquals(
        message,
        assertThrows(IllegalArgumentException.class, () -> change.apply(connected()).build()).getMessage()
    );
  }

  @Test
  void toBuilderKeepsEveryValueAndIgnoresLaterProperties()
  {
    final ClarityEmitterConfig config = connected()
        .flushMillis(10)
        .flushCount(3)
        .flushBufferPercentFull(50)
        .flushTimeout(20)
        .maxBatchSize(2_000_000)
        .maxBufferSize(3_000_000)
        .compression(ClarityEmitterConfig.Compression.NONE)
        .addAttribute("a", 1)
        .build();
    // Set after build, so the copy must still hold 3: toBuilder carries the config's own values,
    // which win over the property.
    System.setProperty("imply.telemetry.flushCount", "99");

    final ClarityEmitterConfig copy = config.toBuilder().build();

    // The L literals matter because the list comparison uses boxed equals, where an Integer never
    // equals a Long; flushMillis, flushTimeout and maxBufferSize must therefore be long-typed.
    assertEquals(
        Arrays.asList(10L, 3, 50, 20L, 2_000_000, 3_000_000L, ClarityEmitterConfig.Compression.NONE, config.attributes, config.baseUrl, "u", "p"),
        Arrays.asList(copy.flushMillis, copy.flushCount, copy.flushBufferPercentFull, copy.flushTimeout, copy.maxBatchSize, copy.maxBufferSize, copy.compression, copy.attributes, copy.baseUrl, copy.username, copy.password)
    );
    assertTrue(copy.isValid());
    assertFalse(copy.isEmpty());
  }
}
