// Stand-in for subsampling-scale-image-view's ImageSource (obfuscated name a_2): an image file path
// or a drawable resource id.
package com.davemorrissey.labs.subscaleview;

public final class a_2 {
    final String path;
    final int resource;

    private a_2(String path, int resource) {
        this.path = path;
        this.resource = resource;
    }

    // uri(path)
    public static a_2 a(String path) {
        return new a_2(path, 0);
    }

    // resource(resId)
    public static a_2 a(int resource) {
        return new a_2(null, resource);
    }
}
