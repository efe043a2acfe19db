// Stand-in for Glide 3's RequestManager (com.bumptech.glide.RequestManager): starts a request for a
// model (a File or a drawable resource id).
package com.bumptech.glide;

import android.content.Context;

public class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    // The model itself is given later with GenericRequestBuilder.load(model).
    public GenericRequestBuilder from(Class<?> modelClass) {
        return new GenericRequestBuilder(context, null);
    }

    public GenericRequestBuilder load(Object model) {
        return new GenericRequestBuilder(context, model);
    }
}
