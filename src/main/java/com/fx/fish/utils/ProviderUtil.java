/*
 * Returns the package name with ".provider" appended, so "a.b" gives "a.b.provider".
 */
package com.fx.fish.utils;

import android.content.Context;

public class ProviderUtil {
    public static String getFileProviderName(Context context) {
        return context.getPackageName() + ".provider";
    }
}
