// Stand-in for the page-curl library's CurlPage: holds the bitmap a page shows, and frees the one it
// replaces (a page owns the bitmaps it is given).
package curl;

import android.graphics.Bitmap;

public class CurlPage {
    // Only one side of a page is shown here, so every side means the same.
    public static final int SIDE_BOTH = 3;

    private Bitmap texture;

    public void setTexture(Bitmap texture, int side) {
        if (this.texture != null && this.texture != texture) {
            this.texture.recycle();
        }
        this.texture = texture;
    }

    Bitmap getTexture() {
        return texture;
    }
}
