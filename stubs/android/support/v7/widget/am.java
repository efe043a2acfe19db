// Stand-in for the support library's ListPopupWindow (obfuscated name am): a framework PopupWindow n
// holding a ListView, shown below the anchor j_2 with height d and width e; k hears item clicks.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

public class am {
    public int d = ViewGroup.LayoutParams.WRAP_CONTENT;
    public int e = ViewGroup.LayoutParams.WRAP_CONTENT;
    public View j_2;
    public AdapterView.OnItemClickListener k;
    public final PopupWindow n;
    private final ListView list;

    public am(Context context) {
        list = new ListView(context);
        n = new PopupWindow(context);
        n.setContentView(list);
        n.setFocusable(true);
        n.setOutsideTouchable(true);
    }

    // setBackgroundDrawable
    public void a(Drawable background) {
        n.setBackgroundDrawable(background);
    }

    // setAdapter
    public void a(ListAdapter adapter) {
        list.setAdapter(adapter);
    }

    // show
    public void b() {
        list.setOnItemClickListener(k);
        n.setWidth(e);
        n.setHeight(d);
        n.showAsDropDown(j_2);
    }

    // dismiss
    public void c() {
        n.dismiss();
    }
}
