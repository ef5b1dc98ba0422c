/*
 * Supplier whose get may throw a checked exception of type E.
 */
package io.imply.telemetry;

@FunctionalInterface
interface CheckedSupplier<T, E extends Exception>
{
  T get() throws E;
}
