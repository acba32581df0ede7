/*
 * Resolves ten chart colours once, at construction, and hands them out by index. Slot 0 comes from
 * the theme's chart_line attribute via AppUtils, and slots 1 to 9 come from the colour resources
 * chart0 to chart8.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.res.Resources;

class ChartPalette {
    private final int[] colors;
    private final Context context;
    private final Resources.Theme theme;
    private final Resources resources;

    ChartPalette(Context context) {
        this.context = context;
        this.resources = context.getResources();
        this.theme = context.getTheme();
        this.colors = new int[10];
        for (int i = 0; i < 10; i++) {
            colors[i] = resolveColor(i);
        }
    }

    int colorAt(int index) {
        // Indexes above 9 fall back to slot 0. Negative indexes are not remapped and must not be
        // passed.
        if (index > 9) index = 0;
        return colors[index];
    }

    private int resolveColor(int index) {
        if (index > 9) index = 0;
        final int colorResId;
        switch (index) {
            case 0:
            default:
                return AppUtils.getThemeColor(context, R.attr.chart_line);
            case 1: colorResId = R.color.chart0; break;
            case 2: colorResId = R.color.chart1; break;
            case 3: colorResId = R.color.chart2; break;
            case 4: colorResId = R.color.chart3; break;
            case 5: colorResId = R.color.chart4; break;
            case 6: colorResId = R.color.chart5; break;
            case 7: colorResId = R.color.chart6; break;
            case 8: colorResId = R.color.chart7; break;
            case 9: colorResId = R.color.chart8; break;
        }
        int c;
        // API 23 and above resolve the colour against the context theme; older versions use the
        // theme-less overload.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            c = resources.getColor(colorResId, theme);
        } else {
            c = resources.getColor(colorResId);
        }
        return c;
    }
}
