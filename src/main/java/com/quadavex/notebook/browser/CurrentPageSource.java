/*
 * Exposes the index of the page currently shown to other code.
 */
package com.quadavex.notebook.browser;

public interface CurrentPageSource {
    int getCurrentPage();
}
