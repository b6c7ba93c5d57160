/*
 * Lets a container be asked to pop its fragment back stack.
 */
package com.galtetro.app.interfaces;

public interface FragmentManagerContainer {
    void popBackstack();
}
