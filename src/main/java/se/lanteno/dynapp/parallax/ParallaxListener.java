/*
 * Callbacks from ParallaxLayout for zoom start, content offset changes and zoom end.
 */
package se.lanteno.dynapp.parallax;

public interface ParallaxListener {
    void onZoomStart();
    void onOffsetChanged(int offset);
    void onZoomEnd();
}
