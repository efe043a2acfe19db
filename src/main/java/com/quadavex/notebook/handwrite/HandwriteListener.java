/*
 * Callback contract for clearing input and for each point with pressure.
 */
package com.quadavex.notebook.handwrite;

public interface HandwriteListener {
    void onClear();

    void onPoint(int x, int y, int pressure);

}
