package pl.cyvarix.common.utils;

import android.support.v7.widget.Toolbar;

/**
 * Gives access to a shared Toolbar
 */

public interface ToolbarDistributor {

    /**
     * Returns the Toolbar shared with callers.
     */
    Toolbar getToolbar();

}
