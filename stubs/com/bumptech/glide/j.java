// Stand-in for Glide's RequestManager (obfuscated name j): starts a request for a model (a File or a
// drawable resource id).
package com.bumptech.glide;

import android.content.Context;

public class j {
    private final Context context;

    j(Context context) {
        this.context = context;
    }

    // from(Class): the model itself is given later with d_2.b(model).
    public d_2 a(Class modelClass) {
        return new d_2(context, null);
    }

    // load(model)
    public d_2 a(Object model) {
        return new d_2(context, model);
    }
}
