/*
 * Callback reporting that the item at a position expanded or collapsed.
 */
package com.galtetro.app.interfaces;

public interface ExpandListener {
    void onExpandChanged(int position, boolean expand);
}
