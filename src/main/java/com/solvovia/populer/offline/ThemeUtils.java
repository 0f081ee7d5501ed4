package com.solvovia.populer.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from the app's themes, and text colours that read on the toolbar.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource that a theme attribute points to, or 0 when the theme lacks it.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolving references makes resourceId the final resource, not an intermediate attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * A theme attribute's colour, or 0 when the theme lacks it.
     */
    static int resolveColor(Context context, int attr) {
        // The array must be recycled after use. 0 is the default when the attribute is absent.
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /**
     * The toolbar's colour (colorPrimary) under the toolbar theme.
     */
    static int getToolbarColor(Context context, int themeResId) {
        return resolveColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /**
     * Dark text on a light toolbar, light text on a dark one.
     */
    static int getPrimaryTextColor(int toolbarColor) {
        // Weighted brightness, 0 to 255. For 0x3F51B5: (299 * 63 + 587 * 81 + 114 * 181) / 1000 =
        // 87018 / 1000 = 87, below 128, so light text.
        int brightness = (299 * Color.red(toolbarColor) + 587 * Color.green(toolbarColor)
                + 114 * Color.blue(toolbarColor)) / 1000;
        // Alpha 0xDF leaves both text colours slightly translucent.
        return brightness >= 128 ? 0xDF000000 : 0xDFFFFFFF;
    }

    /**
     * Halfway from the primary text colour to the toolbar's: dimmer, for what is off.
     */
    static int getSecondaryTextColor(int toolbarColor, int primaryColor) {
        // Alpha comes from the primary colour; the toolbar's alpha is ignored. White text on
        // 0x3F51B5 gives red (255 + 63) / 2 = 159.
        return Color.argb(Color.alpha(primaryColor),
                (Color.red(primaryColor) + Color.red(toolbarColor)) / 2,
                (Color.green(primaryColor) + Color.green(toolbarColor)) / 2,
                (Color.blue(primaryColor) + Color.blue(toolbarColor)) / 2);
    }
}
