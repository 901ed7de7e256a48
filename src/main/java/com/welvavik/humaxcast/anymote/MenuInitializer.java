/*
 * Adds caller-specific items to a menu and returns their click listener.
 */
package com.welvavik.humaxcast.anymote;

import android.view.Menu;
import android.view.MenuItem;

public interface MenuInitializer {
    MenuItem.OnMenuItemClickListener addMenuItems(Menu menu);
}
