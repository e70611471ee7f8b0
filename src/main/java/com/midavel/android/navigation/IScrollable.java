package com.midavel.android.navigation;

/**
 * Content that can jump back to its top, reporting whether it moved.
 */
public interface IScrollable {
    /**
     * @return true when the content was scrolled, false when it already was at the top
     */
    boolean scrollToTop();
}
