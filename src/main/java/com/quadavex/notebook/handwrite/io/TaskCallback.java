package com.quadavex.notebook.handwrite.io;

/**
 * Strokes task callback
 */
public interface TaskCallback {
    /**
     * Starting task
     */
    void onStart();

    /**
     * Result available
     *
     * @param result task result
     */
    void onResult(Object result);

    /**
     * Task cancelled
     */
    void onCancel();
}
