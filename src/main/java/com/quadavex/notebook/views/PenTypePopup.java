package com.quadavex.notebook.views;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;
import android.widget.AdapterView;

import com.quadavex.notebook.handwrite.pen.PenType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pen types as a list popup; the caller builds listPopup from context and items (key "label")
 * and sets this as its item click listener.
 */
public class PenTypePopup implements AdapterView.OnItemClickListener {

    public interface PenTypeListener {
        void onPenTypeSelected(PenType penType);
    }

    public ListPopupWindow listPopup;
    public final Context context;
    public final List<Map<String, String>> items = new ArrayList<>();
    private final PenTypeListener listener;

    public PenTypePopup(Context context, PenTypeListener listener) {
        this.context = context;
        this.listener = listener;
        // Items follow PenType.values() order, so a list position maps straight back to its pen
        // type.
        for (PenType type : PenType.values()) {
            Map<String, String> item = new HashMap<>();
            item.put("label", type.name());
            items.add(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The caller must have set listPopup before any click reaches here.
        listPopup.dismiss();
        // The position indexes values() directly, so the popup must show items in order and
        // unfiltered.
        listener.onPenTypeSelected(PenType.values()[position]);
    }
}
