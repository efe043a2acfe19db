// Stand-in for subsampling-scale-image-view's ImageSource
// (com.davemorrissey.labs.subscaleview.ImageSource): an image file path or a drawable resource id.
package com.davemorrissey.labs.subscaleview;

public final class ImageSource {
    final String path;
    final int resource;

    private ImageSource(String path, int resource) {
        this.path = path;
        this.resource = resource;
    }

    public static ImageSource uri(String path) {
        return new ImageSource(path, 0);
    }

    public static ImageSource resource(int resource) {
        return new ImageSource(null, resource);
    }
}
