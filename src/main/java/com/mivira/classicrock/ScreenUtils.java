package com.mivira.classicrock;

import android.content.Context;

final class ScreenUtils {

    private ScreenUtils() {
    }

    // A tablet is a screen whose smallest side is at least 600dp.
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // In pixels, like the RecyclerView's width it is compared with.
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
