/*
 * Two chains of default methods. Success runs from onImageLoaded through onLoad, onLoaded and
 * onShow to onLoadSuccess; failure runs from onImageFailed down to onLoadFailed. A call starts at
 * the name invoked and passes downward, so a callback that overrides one name is reached from
 * every name above it in its chain.
 */
package com.velbevik.view.component;

/**
 * Told by ImageLoader whether the picture of an ImageViewWithCallBack arrived.
 * The callers name the two events in several ways (onImageLoaded, onLoad, onLoaded, onShow,
 * onLoadSuccess; onImageFailed, onImageError, onFailed, onHide, onLoadFailed): each name hands on
 * to the next one, so the one that a callback overrides is the one that runs.
 */
public interface ImageLoadCallback {

    default void onImageLoaded() {
        onLoad();
    }

    default void onLoad() {
        onLoaded();
    }

    default void onLoaded() {
        onShow();
    }

    default void onShow() {
        onLoadSuccess();
    }

    default void onLoadSuccess() {
    }

    /**
     * @return true when the callback handled the failure itself
     */
    default boolean onImageFailed() {
        return onImageError();
    }

    default boolean onImageError() {
        return onFailed();
    }

    default boolean onFailed() {
        return onHide();
    }

    default boolean onHide() {
        return onLoadFailed();
    }

    default boolean onLoadFailed() {
        // Unless some name in the chain is overridden, the failure chain answers false, meaning
        // not handled.
        return false;
    }
}
