/*
 * Attribute keys that print as lowercased names, e.g. organization_id.
 */
package io.imply.telemetry;

import java.util.Locale;

public enum Attribute
{
  ORGANIZATION_ID,
  PROJECT_ID,
  USER_ID;

  @Override
  public String toString()
  {
    return name().toLowerCase(Locale.ROOT);
  }
}
