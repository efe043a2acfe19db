// Stand-in for the support library's LinearLayoutManager: RecyclerView here always stacks its rows
// vertically, so this only marks that choice.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {
    public LinearLayoutManager(Context context) {
    }
}
