package com.selverel.utils;

import android.content.Context;

/** The application context, as held by AppContext. */
public class ContextProvider {
    public static Context getContext() {
        return AppContext.getContext();
    }
}
