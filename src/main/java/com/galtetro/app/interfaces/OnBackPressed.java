package com.galtetro.app.interfaces;

/**
 * Implemented by a content fragment that handles Back itself. MainActivity hands Back to it only
 * while the fragment has asked for it through setOnBackPressedListener(true).
 */
public interface OnBackPressed {
    void onBackPressed();
}
