/*
 * Emitter whose emit, flush and close all do nothing, so every event passed to it is discarded.
 */
package io.imply.telemetry;

import java.io.IOException;

public class NoopEmitter implements Emitter
  {
    @Override
    public void close() throws IOException
    {

    }

    @Override
    public void flush() throws IOException
    {

    }

    @Override
    public void emit(Event event)
    {

    }
  }
