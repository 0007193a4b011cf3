package cn.m4399.operate;

import android.content.Context;

/**
 * Looks a view id up by its name in the context's package; 0 when there is none.
 */
public class ResIdResolver {
    /**
     * Looks in the given context's package, which may differ from the one ResUtils uses.
     */
    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
