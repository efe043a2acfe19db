package com.quadavex.notebook.utils;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * A content uri together with the resolver that opens it.
 */
public final class UriInput {
    public final Uri uri;
    public final ContentResolver resolver;

    /**
     * resolver is the one that opens uri; the pair is fixed at construction.
     */
    public UriInput(Uri uri, ContentResolver resolver) {
        this.uri = uri;
        this.resolver = resolver;
    }
}
