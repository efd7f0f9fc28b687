/*
 * Chooses which edge SlidingMenu pins its menu panel to.
 */
package cn.com.torvefen.wanjiake.map.menu;

/**
 * The edge of the screen the menu slides in from.
 */
public enum Side {
    LEFT, RIGHT
}
