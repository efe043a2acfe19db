package com.quadavex.notebook.handwrite.io;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * The utilities of conversion between byte buffers and float buffers.
 */
public final class FloatBuffers {
    /**
     * Converts floats to byte buffer.
     *
     * @param floats custom float values
     * @return the byte buffer stored given float values
     */
    public static ByteBuffer toByteBuffer(float... floats) {
        // Four bytes per float; three floats give a 12-byte buffer.
        int count = floats.length * 4;
        ByteBuffer buffer = ByteBuffer.allocate(count);
        for (float f : floats) {
            buffer.putFloat(f);
        }
        ((Buffer) buffer).clear();
        return buffer;
    }

    /**
     * Converts bytes to floats.
     *
     * @param bys the array of bytes to be converted into floats
     * @return an array of float values
     */
    public static float[] toFloats(byte[] bys) {
        // Uses big-endian order; trailing bytes beyond a multiple of four are ignored, so 10 bytes
        // give 2 floats.
        float[] floats;
        FloatBuffer fBuffer = ByteBuffer.wrap(bys).asFloatBuffer();
        floats = new float[fBuffer.limit()];
        fBuffer.get(floats);
        return floats;
    }
}
