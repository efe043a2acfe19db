// Stand-in for the support library's RecyclerView: a ScrollView around a vertical LinearLayout that
// holds one row per adapter item (Adapter a_2, ViewHolder v); rows are rebound when the adapter's
// observable a reports a change. Rows are reused by position, never recycled off screen.
package android.support.v7.widget;

import android.content.Context;
import android.database.Observable;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    // Adapter
    public abstract static class a_2 {
        // The adapter's observers: a() all items changed, a(position) one item changed.
        public final AdapterDataObservable a = new AdapterDataObservable();

        // getItemCount
        public abstract int a();

        // onCreateViewHolder
        public abstract v a(ViewGroup parent);

        // onBindViewHolder
        public abstract void a(v holder, int position);

        // getItemId
        public long a(int position) {
            return -1;
        }
    }

    public static class AdapterDataObservable extends Observable<RecyclerView> {
        // notifyDataSetChanged
        public final void a() {
            for (RecyclerView view : mObservers) {
                view.refreshAll();
            }
        }

        // notifyItemChanged
        public final void a(int position) {
            for (RecyclerView view : mObservers) {
                view.refreshOne(position);
            }
        }
    }

    // ViewHolder
    public abstract static class v {
        public final View itemView;
        int position = -1;

        public v(View itemView) {
            this.itemView = itemView;
        }

        // getAdapterPosition: -1 once the row is gone
        public final int d() {
            return position;
        }
    }

    // Draws over the rows, e.g. dividers.
    public abstract static class ItemDecoration {
        public abstract void onDraw(Canvas canvas, ViewGroup rows);
    }

    protected final LinearLayout rows;
    private final List<v> holders = new ArrayList<v>();
    private final List<ItemDecoration> decorations = new ArrayList<ItemDecoration>();
    private a_2 adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(a_2 adapter) {
        if (this.adapter != null) {
            this.adapter.a.unregisterObserver(this);
        }
        for (v holder : holders) {
            holder.position = -1;
        }
        holders.clear();
        rows.removeAllViews();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.a.registerObserver(this);
        }
        refreshAll();
    }

    // Rows are always stacked vertically; the manager only stands for that choice.
    public void setLayoutManager(LinearLayoutManager layoutManager) {
    }

    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        invalidate();
    }

    // Makes or drops rows to match the item count, then binds every row again.
    protected void refreshAll() {
        int count = adapter == null ? 0 : adapter.a();
        while (holders.size() > count) {
            holders.remove(holders.size() - 1).position = -1;
            rows.removeViewAt(rows.getChildCount() - 1);
        }
        while (holders.size() < count) {
            v holder = adapter.a(rows);
            holders.add(holder);
            rows.addView(holder.itemView);
        }
        for (int i = 0; i < count; i++) {
            bind(i);
        }
        invalidate();
    }

    protected void refreshOne(int position) {
        if (position >= 0 && position < holders.size()) {
            bind(position);
        }
    }

    private void bind(int position) {
        v holder = holders.get(position);
        holder.position = position;
        adapter.a(holder, position);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, rows);
        }
    }
}
