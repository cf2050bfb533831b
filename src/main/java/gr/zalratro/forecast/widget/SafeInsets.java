/*
 * Pads views so content stays clear of system bars and display cutouts. safe reduces insets to a
 * left, top, right, bottom array, using the combined type query on Android 11 and later and the
 * older system window values before that. Each installer sets a listener and then posts an inset
 * request so it fires once the view is laid out.
 */
package gr.zalratro.forecast.widget;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

final class SafeInsets {
    static int[] safe(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets value = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            return new int[]{value.left, value.top, value.right, value.bottom};
        }
        return new int[]{insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()};
    }
    static void request(View root) { root.post(root::requestApplyInsets); }
    static void content(View root, View content, int side, int top, int bottom) {
        root.setOnApplyWindowInsetsListener((view, insets) -> { int[] s = safe(insets); content.setPadding(s[0] + side, s[1] + top, s[2] + side, s[3] + bottom); return insets; });
        request(root);
    }
    static void navigation(View nav, int side, int height) {
        nav.setOnApplyWindowInsetsListener((view, insets) -> {
            int[] s = safe(insets); view.setPadding(s[0] + side, 0, s[2] + side, s[3]);
            // Height grows by the bottom inset, for example 56 + 24 = 80; the params are reset
            // only when that differs, so repeated insets cause no extra layout pass.
            ViewGroup.LayoutParams p = view.getLayoutParams(); if (p.height != height + s[3]) { p.height = height + s[3]; view.setLayoutParams(p); } return insets;
        });
        request(nav);
    }
    static void dialog(View root) { root.setOnApplyWindowInsetsListener((view, insets) -> { int[] s = safe(insets); view.setPadding(s[0], s[1], s[2], s[3]); return insets; }); request(root); }
}
