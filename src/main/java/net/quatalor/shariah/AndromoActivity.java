/*
 * Every screen extends this class. onCreate runs the subclass's setContentView() first, then
 * addToolbar wraps that layout and makes the toolbar the action bar. onPostCreate runs after the
 * subclass's own onCreate has finished, and the toolbar field tells it whether a toolbar exists.
 * Up depends on getParentClassNamesArray: ParentChecker checks each name against this app's
 * declared activities, both when the arrow is set up and when Up is pressed. Subclasses change
 * this behaviour by overriding the protected hooks.
 */
package net.quatalor.shariah;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base of every screen. onCreate sets the screen's layout through the no-argument setContentView()
 * hook and, when isToolbarEnabled(), puts a support Toolbar above it, themed by the app theme's
 * toolbar_theme, and makes it the action bar. Once the screen has built its views, the toolbar's
 * colours go to onToolbarSwatchReady. Up is shown only when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Set only by addToolbar. It stays null when isToolbarEnabled() returns false, which is why
     * onPostCreate and setToolbarTitle test it before use.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first, because addToolbar only moves the views that already sit under
        // android.R.id.content.
        setContentView();
        if (isToolbarEnabled()) {
            addToolbar();
        }
        // Logged on every onCreate, so a recreated screen logs View again. By default the type is
        // the subclass's simple name and the label is its title.
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    /**
     * The screen's views exist by now (its onCreate has returned), so the hook can paint them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Without a toolbar, the hook is never called and the window is never painted.
        if (toolbar != null) {
            int mainColor = getToolbarColor();
            onToolbarSwatchReady(mainColor, ThemeUtils.getContrastColor(mainColor));
            if (getHandleCustomWindowColor()) {
                getWindow().getDecorView().setBackgroundColor(mainColor);
            }
        }
    }

    /**
     * Puts the toolbar on top of the content: the layout set by setContentView() and the toolbar
     * go into a vertical LinearLayout that takes the layout's place, so the content stays below
     * the bar.
     */
    private void addToolbar() {
        // resolveResourceId returns 0 when the theme has no toolbar_theme. In that case the
        // toolbar is built with the activity's own theme.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        Context toolbarContext = toolbarTheme != 0 ? new ContextThemeWrapper(this, toolbarTheme) : this;
        toolbar = new Toolbar(toolbarContext);
        toolbar.setId(R.id.andromo_toolbar);
        toolbar.setBackgroundColor(getToolbarColor());

        // android.R.id.content is the frame that holds the layout set by setContentView().
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // Added before the content, so it is the first child of the column and sits at the top.
        column.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A view can have only one parent, so each child is removed before it is re-added. Taking
        // index 0 each time keeps the children in their original order.
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            // A height of 0 with weight 1 makes each content child share the height left below the
            // bar.
            column.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        content.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // From here on, getSupportActionBar wraps this toolbar, so the title and inflated menus go
        // to it.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getTitle());
            // A detail screen shows Up even when no parent is declared. Pressing it then falls
            // back to the super implementation of getSupportParentActivityIntent.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    /**
     * The toolbar background: colorPrimary of the toolbar theme, else of the app theme.
     */
    private int getToolbarColor() {
        // Resolves the same attribute as addToolbar. A screen without toolbar_theme takes
        // colorPrimary from the activity's own theme.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        return toolbarTheme != 0 ? ThemeUtils.getPrimaryColor(this, toolbarTheme)
                : ThemeUtils.resolveColor(this, R.attr.colorPrimary);
    }

    /**
     * Keeps the activity title and the toolbar title in step. Without a toolbar, only the activity
     * title changes.
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        if (toolbar != null) {
            toolbar.setTitle(titleResId);
        }
    }

    /**
     * Finishes the menu the screen has inflated. The app has no default items of its own, so
     * addDefaultItems adds nothing; the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        // The inflater is not used here, and the result is whatever AppCompatActivity returns for
        // this menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up leads to the first parent screen that is declared in this app.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        // The first declared name wins, so order in the array matters. With the default empty
        // array the loop does nothing, and super reads the parent from the manifest, if there is
        // one.
        for (String name : getParentClassNamesArray()) {
            if (ParentChecker.isDeclared(this, name)) {
                return new Intent().setClassName(this, name);
            }
        }
        return super.getSupportParentActivityIntent();
    }

    /**
     * String.valueOf turns a null title into the text "null" rather than failing.
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * True lets the base paint the window behind the screen in the toolbar colour.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names of the screens Up may lead to.
     */
    public String[] getParentClassNamesArray() {
        // Empty by default, so neither isParentReachable nor getSupportParentActivityIntent finds
        // a parent unless a subclass overrides this.
        return new String[0];
    }

    /**
     * A detail screen always shows Up.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Evaluated once per screen, in addToolbar, when the Up arrow is set up.
        return new ParentChecker().isReachable(this, "material");
    }

    /**
     * Returning false skips addToolbar and leaves toolbar null.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets the screen's layout; called by onCreate before anything else looks up a view.
     */
    protected abstract void setContentView();

    /**
     * Called once the screen's views exist, with the toolbar's background colour and the colour
     * that reads on it. -1 means no colour.
     */
    protected void onToolbarSwatchReady(int mainColor, int swatchColor) {
    }

    /**
     * Called when an ad becomes available after the screen was built. The ad service stand-in
     * never delivers one late, so the base never calls it.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Tells whether Up can lead somewhere: some parent screen the activity names is declared in
     * this app. Up is drawn only in the "material" style, the only one the app has.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * Only an AndromoActivity can name parents; any other Context gets false. One declared
         * name is enough to return true.
         */
        public boolean isReachable(Context context, String themeName) {
            if (context instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) context).getParentClassNamesArray()) {
                    if (isDeclared(context, name)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Looks the component up with flags 0. NameNotFoundException means the class is not
         * declared in this app's manifest, which gives false.
         */
        static boolean isDeclared(Context context, String className) {
            try {
                context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
