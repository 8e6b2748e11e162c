package com.obvato.utils.api.actionbarcompat;

import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.obvato.connect.R;

/**
 * Activity with a title view helper over the platform action bar, and the state of its settings
 * action ({@code R.id.menu_settings}), where its menu has one.
 */
public abstract class ActionBarActivity extends FragmentActivity {

    private final ActionBarHelper mActionBarHelper = new ActionBarHelper(this);
    /**
     * Starts closed, so the settings icon shows until setSettingsActionClosed(false) is called.
     */
    private boolean mSettingsActionClosed = true;
    private boolean mSettingsActionLoading = false;

    public ActionBarHelper getActionBarHelper() {
        return mActionBarHelper;
    }

    /**
     * Closed shows the settings icon, open the close icon.
     */
    public void setSettingsActionClosed(boolean closed) {
        mSettingsActionClosed = closed;
        // The new state is applied when the menu is prepared again.
        invalidateOptionsMenu();
    }

    /**
     * While loading, an indeterminate progress stands in place of the settings action.
     */
    public void setSettingsActionLoadingEnabled(boolean loading) {
        // The new state is applied when the menu is prepared again.
        mSettingsActionLoading = loading;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_settings);
        // Menus without the settings item are left untouched.
        if (item != null) {
            item.setIcon(mSettingsActionClosed ? R.drawable.ic_action_settings : R.drawable.ic_action_close);
            // A null action view removes the progress, and the icon shows again.
            item.setActionView(mSettingsActionLoading
                    ? getLayoutInflater().inflate(R.layout.actionbar_indeterminate_progress, null) : null);
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
