/*
 * Marks a transform that can produce its output one byte at a time, taking bytes from the buffer's
 * current position.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public interface ReadStreamableTransform
extends Transform
{
  byte readOneByte(final ByteBuffer in)
  throws TransformationException,
         BufferUnderflowException;
}
