// Stand-in for the support library's RecyclerView (android.support.v7.widget.RecyclerView): a
// ScrollView around a vertical LinearLayout that holds one row per adapter item; rows are rebound
// when the Adapter reports a change (notifyDataSetChanged, notifyItemChanged). Rows are reused by
// position, never recycled off screen.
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
    public abstract static class Adapter<VH extends ViewHolder> {
        // The RecyclerViews showing this adapter.
        private final AdapterDataObservable mObservable = new AdapterDataObservable();

        public abstract int getItemCount();

        // Rows here all have one view type, 0.
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public long getItemId(int position) {
            return -1;
        }

        public final void notifyDataSetChanged() {
            mObservable.notifyChanged();
        }

        public final void notifyItemChanged(int position) {
            mObservable.notifyItemChanged(position);
        }
    }

    static class AdapterDataObservable extends Observable<RecyclerView> {
        void notifyChanged() {
            for (RecyclerView view : mObservers) {
                view.refreshAll();
            }
        }

        void notifyItemChanged(int position) {
            for (RecyclerView view : mObservers) {
                view.refreshOne(position);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        // -1 once the row is gone
        public final int getAdapterPosition() {
            return position;
        }
    }

    // Holds nothing here; passed to decorations as the real RecyclerView does.
    public static class State {
    }

    // Draws over the rows, e.g. dividers. The rows are the LinearLayout that is parent's only child.
    public abstract static class ItemDecoration {
        public abstract void onDraw(Canvas canvas, RecyclerView parent, State state);
    }

    protected final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
    private final List<ItemDecoration> decorations = new ArrayList<ItemDecoration>();
    private final State state = new State();
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.mObservable.unregisterObserver(this);
        }
        for (ViewHolder holder : holders) {
            holder.position = -1;
        }
        holders.clear();
        rows.removeAllViews();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.mObservable.registerObserver(this);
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
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            holders.remove(holders.size() - 1).position = -1;
            rows.removeViewAt(rows.getChildCount() - 1);
        }
        while (holders.size() < count) {
            ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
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

    @SuppressWarnings("unchecked")
    private void bind(int position) {
        ViewHolder holder = holders.get(position);
        holder.position = position;
        adapter.onBindViewHolder(holder, position);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, this, state);
        }
    }
}
