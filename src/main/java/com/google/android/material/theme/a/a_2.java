package com.google.android.material.theme.a;

import androidx.appcompat.view.ContextThemeWrapper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.R;

public class a_2 {

    private static final int[] a =
            new int[] {android.R.attr.theme, R.attr.theme};
    private static final int[] b_4 =
            new int[] {R.attr.materialThemeOverlay};

    private static int a(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, a);
        int platformId = array.getResourceId(0, 0);
        int appCompatId = array.getResourceId(1, 0);
        array.recycle();
        return platformId == 0 ? appCompatId : platformId;
    }

    private static int a(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array =
                context.obtainStyledAttributes(attrs, b_4, defStyleAttr, defStyleRes);
        int overlayId = array.getResourceId(0, 0);
        array.recycle();
        return overlayId;
    }

    // Wraps the context in the materialThemeOverlay theme, then applies android:theme / app:theme on top.
    public static Context b(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int overlayId = a(context, attrs, defStyleAttr, defStyleRes);
        boolean hasOverlay = overlayId != 0;
        boolean alreadyWrapped =
                context instanceof ContextThemeWrapper
                        && ((ContextThemeWrapper) context).getThemeResId() == overlayId;

        if (hasOverlay && !alreadyWrapped) {
            ContextThemeWrapper themedContext = new ContextThemeWrapper(context, overlayId);
            int themeOverlay = a(context, attrs);
            if (themeOverlay != 0) {
                themedContext.getTheme().applyStyle(themeOverlay, /* force= */ true);
            }
            return themedContext;
        }

        return context;
    }

}
