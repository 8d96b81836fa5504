/*
 * Maps one or several byte buffers to a single result buffer, possibly failing with
 * TransformationException.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.nio.ByteBuffer;

public interface Transform
{
    ByteBuffer transform(ByteBuffer[] buffers)
    throws TransformationException;
    ByteBuffer transform(ByteBuffer buffer)
    throws TransformationException;
    String getName();
}
