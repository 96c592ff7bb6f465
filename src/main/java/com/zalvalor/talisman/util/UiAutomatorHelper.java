/*
 * Attaches an inflated layout to an activity and uses one of its element's content description as
 * a text value that can be set and read back, plus a helper that makes the window fullscreen.
 * addUiAutomatorPageElementValue must run first; until it does, update does nothing and get
 * returns "".
 */
package com.zalvalor.talisman.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zalvalor.talisman.R;

public class UiAutomatorHelper {
    /**
     * Adds the view over the existing content at wrap-content size; each call adds another copy.
     */
    public static void addUiAutomatorPageElementValue(Activity activity, String value) {
        View view = activity.getLayoutInflater().inflate(R.layout.ui_automator_page_item, null);
        View pageItem = view.findViewById(R.id.ui_automator_page_element);
        pageItem.setContentDescription(value);
        activity.addContentView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    public static void updateUiAutomatorPageElementValue(Activity activity, String value) {
        View pageItem = activity.findViewById(R.id.ui_automator_page_element);
        if (pageItem != null) {
            pageItem.setContentDescription(value);
        }
    }

    public static String getUiAutomatorPageElementValue(Activity activity) {
        String value = "";
        View pageItem = activity.findViewById(R.id.ui_automator_page_element);
        if (pageItem != null) {
            value = pageItem.getContentDescription().toString();
        }
        return value;
    }

    public static void hideStatusBar(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Sets both the window flag and the decor view's visibility flag to hide the status bar.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
