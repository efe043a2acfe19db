/*
 * SimpleExpandableListAdapter for note folders, with fixed layouts for expanded groups, collapsed
 * groups and children. getChildrenCount returns 0 for a group that has no child list instead of
 * throwing. getGroupView always inflates a fresh view.
 */
package com.quadavex.notebook.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleExpandableListAdapter;

import com.quadavex.noqrqebook.R;

import java.util.List;
import java.util.Map;

public final class NoteDirAdapter extends SimpleExpandableListAdapter {

    public NoteDirAdapter(Context context, List<? extends Map<String, ?>> groupData, String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData, String[] childFrom, int[] childTo) {
        super(context, groupData, R.layout.item_note_dir_group_expanded, R.layout.item_note_dir_group_collapsed, groupFrom, groupTo, childData, R.layout.item_note_dir_child, childFrom, childTo);
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        int count = 0;
        try {
            // Throws when childData has fewer lists than there are groups; such a group shows no
            // children.
            count = super.getChildrenCount(groupPosition);
        } catch (IndexOutOfBoundsException ignored) {

        }
        return count;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Passing null makes the base class inflate a new view every time, so the layout always
        // matches isExpanded instead of reusing a view inflated for the other state.
        return super.getGroupView(groupPosition, isExpanded, null, parent);
    }
}
