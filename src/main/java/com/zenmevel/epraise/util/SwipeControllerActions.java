package com.zenmevel.epraise.util;

/**
 * Callback base with empty defaults. SwipeController calls onRightClicked with the row position
 * and "archive" or "complete".
 */
public abstract class SwipeControllerActions {
    public void onLeftClicked(int position) {}
    public void onRightClicked(int position, String what) {}
}
