package com.solvovia.populer.offline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the audio screens. onCreate sets the screen's layout through the setContentView() hook
 * and makes its toolbar the action bar; Up goes to the first of the screen's parent classes that
 * resolves. The screens answer the other hooks to say what kind of screen they are.
 */
public abstract class AndromoActivity extends Activity {
    /**
     * Tells whether an activity's parent can be reached, and remembers the answer under the key it
     * was asked with. The screens keep one in a static field, shared by all their instances.
     */
    static class ParentChecker {
        /**
         * Keyed by the caller's key, not by activity: the first answer stored for a key is
         * returned to every later caller with that key, even one that would answer differently.
         */
        private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

        ParentChecker() {
        }

        boolean isReachable(Activity activity, String key) {
            Boolean reachable = answers.get(key);
            // A Boolean, so a stored false is told apart from a key not yet asked.
            if (reachable == null) {
                // An activity that is not an AndromoActivity counts as unreachable. Each first
                // answer costs a package manager lookup per parent class.
                reachable = activity instanceof AndromoActivity && ((AndromoActivity)activity).getParentIntent() != null;
                answers.put(key, reachable);
            }
            return reachable;
        }
    }

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Whether Up is shown in the toolbar.
     */
    protected abstract boolean isParentReachable();

    /**
     * Class names of the activities that Up may go to, the first one that resolves.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called once the screen has built its views, with the colour for the music controls'
     * background (-1 when there is no swatch) and the colour of what is drawn on it.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int foregroundColor);

    /**
     * Sets the screen's layout, which holds a Toolbar with the id toolbar.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes in first, because the toolbar lookup below finds nothing without it.
        setContentView();
        if (isToolbarEnabled()) {
            setActionBar((Toolbar)findViewById(R.id.toolbar));
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The toolbar's colour is the swatch here: it goes to onToolbarSwatchReady after the screen's
     * onCreate, with the text colour that reads on it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int swatchColor = -1;
        int foregroundColor = -1;
        // A result of 0 is taken as no toolbar theme, and both colours stay -1.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (isToolbarEnabled() && toolbarTheme != 0) {
            swatchColor = ThemeUtils.getToolbarColor(this, toolbarTheme);
            foregroundColor = ThemeUtils.getPrimaryTextColor(swatchColor);
        }
        // Called on every create, also with both colours -1.
        onToolbarSwatchReady(swatchColor, foregroundColor);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The first parent class that resolves to an activity, or null.
     */
    Intent getParentIntent() {
        // Order counts: the first class that resolves wins. An empty array gives null.
        for (String className : getParentClassNamesArray()) {
            ComponentName parent = new ComponentName(this, className);
            try {
                getPackageManager().getActivityInfo(parent, 0);
                // The intent names the component only, with no action or data.
                return new Intent().setComponent(parent);
            } catch (PackageManager.NameNotFoundException e) {
                // Not an activity of this app: try the next one.
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent();
            if (parent != null) {
                // CLEAR_TOP returns to the parent's existing instance in the task and closes what
                // is above it, rather than stacking a new copy. finish() also ends this screen if
                // it was not above the parent.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screens inflate their options menu, then hand it here. Every screen passes false for the
     * flag, and nothing here depends on it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Ads that arrive late are the ad service's, which is not rebuilt (see AdLoader), so nothing
     * here calls this.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The platform hook forwards to the public one, which the screens override.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * What the screen keeps across a configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
