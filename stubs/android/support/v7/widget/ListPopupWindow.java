// Stand-in for the support library's ListPopupWindow: a framework PopupWindow holding a ListView,
// shown below the anchor view with the height and width set; the item click listener hears clicks.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

public class ListPopupWindow {
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private View anchorView;
    private AdapterView.OnItemClickListener itemClickListener;
    private final PopupWindow popup;
    private final ListView list;

    public ListPopupWindow(Context context) {
        list = new ListView(context);
        popup = new PopupWindow(context);
        popup.setContentView(list);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
    }

    public void setBackgroundDrawable(Drawable background) {
        popup.setBackgroundDrawable(background);
    }

    public void setAdapter(ListAdapter adapter) {
        list.setAdapter(adapter);
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setAnchorView(View anchor) {
        anchorView = anchor;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void show() {
        list.setOnItemClickListener(itemClickListener);
        popup.setWidth(width);
        popup.setHeight(height);
        popup.showAsDropDown(anchorView);
    }

    public void dismiss() {
        popup.dismiss();
    }

    public boolean isShowing() {
        return popup.isShowing();
    }
}
