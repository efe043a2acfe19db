package com.quadavex.notebook.handwrite.io;

/**
 * Is thrown as exception while strokes size is oversized.
 */
public final class OversizedStrokeException extends Exception {


}
