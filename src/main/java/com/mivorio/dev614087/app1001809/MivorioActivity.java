/*
 * Supplies the frame every screen shares. onCreate sets the subclass's layout, wraps it in a
 * column under a themed Toolbar and starts the ad network, and onPostCreate reports the toolbar's
 * colours. The options menu gains a submenu of the other screens. Up navigation relies on the
 * subclass's parent-class list, walked by ParentChecker, and on isParentReachable; screen entries
 * map back to their classes through the index they were added with.
 */
package com.mivorio.dev614087.app1001809;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * Base of every screen: puts a toolbar above the subclass's layout, navigates Up to a reachable
 * parent, lists the app's screens in the options menu, and tells the subclass when the ad
 * network is ready and which colours the toolbar has.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** Menu group of the entries that open the app's screens; an entry's id is its index. */
    private static final int SCREENS_GROUP = 1000;
    /** The toolbar above the content, or null when the subclass has none. */
    private Toolbar toolbar;

    /**
     * Finds the Up parent of a screen among its getParentClassNamesArray entries.
     */
    public static class ParentChecker {
        /**
         * Whether the screen has a parent to go Up to. The style names the navigation the screen
         * uses; every screen asks for "material", the toolbar's Up arrow.
         */
        public boolean isReachable(Activity activity, String style) {
            // The style argument is not consulted; only whether findParent finds a startable class
            // matters.
            return findParent(activity) != null;
        }

        /**
         * The first class listed before the screen's own entry that the package manager can
         * start, or null (so the first listed screen, the launcher, has none).
         */
        static String findParent(Activity activity) {
            String ownName = activity.getClass().getName();
            // The activity must be a MivorioActivity, because the list comes from
            // getParentClassNamesArray; any other Activity fails the cast.
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                // Reaching the screen's own entry ends the search, so only earlier entries
                // qualify: with the list Home, List, Detail, Detail's parent is Home when Home
                // resolves, and List otherwise.
                if (className.equals(ownName)) {
                    return null;
                }
                Intent intent = new Intent().setClassName(activity, className);
                // An entry that does not resolve is skipped, and a screen absent from the list
                // gets the first resolvable entry.
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return className;
                }
            }
            return null;
        }
    }

    /**
     * Sets the subclass's layout, puts the toolbar above it and starts the ad network.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar takes the place of the window's action bar.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView();
        if (isToolbarEnabled()) {
            // addToolbar needs the page already in the content view, because it moves that view
            // into the toolbar's column.
            addToolbar();
        }
        AdManager.initialize(this, new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Wraps the content in a column under a toolbar themed by toolbar_theme and coloured with
     * colorPrimary, with an Up arrow when a parent is reachable.
     */
    private void addToolbar() {
        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // A toolbar_theme of 0 means none is set, and the toolbar then takes the activity's own
        // theme.
        toolbar = new Toolbar(toolbarThemeRes != 0 ? ThemeUtils.resolveTheme(this, toolbarThemeRes) : this);
        toolbar.setBackgroundColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // This expects setContentView to have left exactly one child, the subclass's page, in the
        // content frame; the page is detached before it is re-added.
        View page = content.getChildAt(0);
        content.removeView(page);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(toolbar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A height of 0 with weight 1 lets the page fill whatever height the toolbar leaves.
        column.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        content.addView(column);
        setSupportActionBar(toolbar);
        // The arrow follows the subclass's isParentReachable, not ParentChecker; when it returns
        // true, Up in onOptionsItemSelected also needs findParent to find a class.
        getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }

    /**
     * Hands the toolbar's background and title colours to the subclass once its onCreate has
     * built its views (-1 for each without a toolbar).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            // The cast holds because addToolbar gave the toolbar a plain background colour; the
            // title colour is whatever ThemeUtils.getDefaultColor reports for the toolbar's themed
            // context.
            onToolbarSwatchReady(((ColorDrawable) toolbar.getBackground()).getColor(),
                    ThemeUtils.getDefaultColor(toolbar.getContext()));
        } else {
            onToolbarSwatchReady(-1, -1);
        }
    }

    /**
     * Shows the string as the toolbar's title.
     */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Adds the screens entry through the 3-argument form.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Passing false keeps the screens entry in the overflow; a subclass that calls the
        // three-argument form can pass true.
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Ends a subclass's menu with an entry listing every other screen of activity_000_classes by
     * its title; showAsAction lets that entry sit in the toolbar instead of the overflow.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction) {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        SubMenu screens = menu.addSubMenu(R.string.navigation_screens);
        screens.getItem().setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        for (int i = 0; i < classNames.length; i++) {
            // The current screen is left out, but the other entries keep their array index as id
            // and order, so onOptionsItemSelected can map an id straight back to classNames.
            if (!classNames[i].equals(getClass().getName())) {
                // titles must line up with classNames index for index and be at least as long.
                screens.add(SCREENS_GROUP, i, i, titles[i]);
            }
        }
        return true;
    }

    /**
     * Up goes to the reachable parent, clearing the screens above it; a screens entry opens its
     * screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP reuses a parent instance already in the task and closes the screens above
            // it; finish() also ends this screen when the parent was not on the stack.
            startActivity(new Intent().setClassName(this, ParentChecker.findParent(this))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        if (item.getGroupId() == SCREENS_GROUP) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            // The item id is the array index given when the entry was added.
            startActivity(new Intent().setClassName(this, classNames[item.getItemId()]));
            return true;
        }
        // Other items, the screens submenu itself among them, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once the ad network is ready, so the subclass can load its banner again.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called after onCreate with the toolbar's background and title colours, -1 where none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Sets the subclass's layout with setContentView(int). */
    protected abstract void setContentView();

    /** Whether the screen shows a single item's details. */
    protected abstract boolean isDetailActivity();

    /** The screen's kind, for analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** The screen's title, for analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** Whether the subclass colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The app's screens in order, the first being the launcher; Up parents are chosen from it. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the toolbar shows an Up arrow. */
    protected abstract boolean isParentReachable();

    /** Whether the screen has a toolbar. */
    protected abstract boolean isToolbarEnabled();
}
