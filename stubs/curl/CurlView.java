// Stand-in for the page-curl library's CurlView (a GL page-curl renderer): a plain View that asks
// the page provider for the page at the current index and draws it over the whole view; no curl
// gesture, pages move with setCurrentIndex.
package curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class CurlView extends View {
    public static final int SHOW_ONE_PAGE = 1;

    public interface PageProvider {
        int getPageCount();

        void updatePage(CurlPage page, int width, int height, int index);
    }

    private PageProvider pageProvider;
    private int currentIndex;
    // A new page for every request, so a late texture for a page left behind is never shown.
    private CurlPage page;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect bounds = new Rect();

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // One page is all this view ever shows.
    public void setViewMode(int viewMode) {
    }

    // With no curl gesture, the last page can't be curled away anyway.
    public void setAllowLastPageCurl(boolean allowLastPageCurl) {
    }

    public void setPageProvider(PageProvider pageProvider) {
        this.pageProvider = pageProvider;
        currentIndex = 0;
        updatePage();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        int count = pageProvider == null ? 0 : pageProvider.getPageCount();
        currentIndex = Math.max(0, Math.min(index, count - 1));
        updatePage();
    }

    public void requestRender() {
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePage();
    }

    private void updatePage() {
        if (page != null) {
            page.setTexture(null, CurlPage.SIDE_BOTH);
            page = null;
        }
        if (pageProvider != null && getWidth() > 0 && getHeight() > 0 && currentIndex < pageProvider.getPageCount()) {
            page = new CurlPage();
            pageProvider.updatePage(page, getWidth(), getHeight(), currentIndex);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap texture = page == null ? null : page.getTexture();
        if (texture != null && !texture.isRecycled()) {
            bounds.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(texture, null, bounds, paint);
        }
    }
}
