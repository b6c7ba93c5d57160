package com.galtetro.app.interfaces;

/**
 * Interfaz que implementa los dos eventos del scroll
 */
public interface OnDetectScrollListener {
    /**
     * Fired for upward scrolling. onDownScrolling covers the opposite direction.
     */
    void onUpScrolling();

    void onDownScrolling();
}
