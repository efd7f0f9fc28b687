/*
 * Replaces an activity's content with a FrameLayout that holds two inflated panels. create
 * installs the frame, and setContentView puts the main layout at child index 0. setMenuView adds
 * the menu above it with a gravity taken from side, and toggle switches the menu between VISIBLE
 * and GONE. setMenuSize may be called before or after setMenuView, since the width is both stored
 * and applied to a panel that already exists.
 */
package cn.com.torvefen.wanjiake.map.menu;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A drawer that becomes the activity's content view: the main panel fills it and the menu panel
 * lies over it on one side, hidden (GONE) until toggled open.
 */
public class SlidingMenu extends FrameLayout {
    public enum Mode {
        OVERLAY
    }

    private Side side;
    private View contentView;
    private View menuView;
    /**
     * Menu width in pixels, used when the menu is added; it defaults to full width.
     */
    private int menuSize = LayoutParams.MATCH_PARENT;
    private int touchMode;

    private SlidingMenu(Context context, Side side) {
        super(context);
        this.side = side;
    }

    /**
     * Builds the drawer and sets it as the activity's content view.
     */
    public static SlidingMenu create(Activity activity, Mode mode, Side side) {
        // OVERLAY is the only mode: the menu is drawn over the content.
        SlidingMenu drawer = new SlidingMenu(activity, side);
        // From here on, the activity's own setContentView would replace the drawer, so layouts go
        // through this object's setters.
        activity.setContentView(drawer);
        return drawer;
    }

    /**
     * Inflates the main panel, below the menu.
     */
    public void setContentView(int layoutId) {
        if (contentView != null) {
            // Calling again swaps the panel instead of stacking a second one.
            removeView(contentView);
        }
        contentView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        // Index 0 keeps the content beneath a menu that was added earlier.
        addView(contentView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Inflates the menu panel; it starts closed.
     */
    public void setMenuView(int layoutId) {
        if (menuView != null) {
            removeView(menuView);
        }
        menuView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        // Touches on the open menu must not reach the content below it.
        menuView.setClickable(true);
        menuView.setVisibility(GONE);
        // Takes menuSize as it stands now; any later width has to go through setMenuSize.
        addView(menuView, new LayoutParams(menuSize, LayoutParams.MATCH_PARENT,
                side == Side.LEFT ? Gravity.LEFT : Gravity.RIGHT));
    }

    /**
     * Sets the menu panel's width in pixels.
     */
    public void setMenuSize(int size) {
        menuSize = size;
        if (menuView != null) {
            // The panel keeps the params it was added with, so changing their width and requesting
            // layout resizes it in place.
            menuView.getLayoutParams().width = size;
            menuView.requestLayout();
        }
    }

    /**
     * Stores how touch opens the menu; the menu is opened by toggle() only.
     */
    public void setTouchMode(int mode) {
        touchMode = mode;
    }

    /**
     * Opens the menu if it is closed, otherwise closes it.
     */
    public void toggle() {
        if (menuView == null) {
            // Before setMenuView there is no panel, so the call does nothing.
            return;
        }
        menuView.setVisibility(menuView.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }
}
