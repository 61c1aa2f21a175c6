package com.brivotix.android.library;

import android.content.Context;

/**
 * Base service of the apps: keeps itself as the context its work runs in.
 */
public abstract class Service extends android.app.Service {
    protected Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
