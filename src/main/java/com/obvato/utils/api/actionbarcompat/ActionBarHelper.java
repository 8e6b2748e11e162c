package com.obvato.utils.api.actionbarcompat;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;

/**
 * Shows a custom view as the action bar's title in place of the activity's own title.
 */
public class ActionBarHelper {

    private final Activity mActivity;
    private View mTitleView;

    ActionBarHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Inflates the layout and shows it as the title.
     * 
     * @return the inflated view
     */
    public View setTitleView(int layoutId) {
        // With a null parent, the layout's own root layout parameters are not applied.
        return setTitleView(mActivity.getLayoutInflater().inflate(layoutId, null));
    }

    /**
     * Shows the view as the title. Null means that no title view was saved to go back to, so the
     * title shown now stays.
     */
    public View setTitleView(View titleView) {
        ActionBar actionBar = mActivity.getActionBar();
        // With no action bar nothing is shown and the saved view stays as it was, but the given
        // view is still returned.
        if (titleView != null && actionBar != null) {
            mTitleView = titleView;
            actionBar.setCustomView(titleView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // The returned view may not be shown; see the check above.
        return titleView;
    }

    /**
     * @return the title view shown now, null while the activity's own title is shown
     */
    public View getTitleView() {
        return mTitleView;
    }
}
