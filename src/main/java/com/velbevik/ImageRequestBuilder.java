/*
 * Mirrors a handful of Glide RequestBuilder options. Each call applies the option to the wrapped
 * builder and wraps whatever Glide returns in a new ImageRequestBuilder, so every step of a chain
 * yields a fresh wrapper. The chain ends at into, which starts the load and gives back Glide's own
 * target rather than a wrapper.
 */
package com.velbevik;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ViewTarget;

/**
 * The app's typed Glide request (what Glide's annotation processor generates as GlideRequest),
 * written as a thin wrapper over a RequestBuilder.
 */
public class ImageRequestBuilder<T> {

  private final RequestBuilder<T> builder;

  /**
   * Package-private, so chains start from GlideRequests.asBitmap and not from outside the package.
   */
  ImageRequestBuilder(RequestBuilder<T> builder) {
    this.builder = builder;
  }

  public ImageRequestBuilder<T> priority(Priority priority) {
    return new ImageRequestBuilder<>(builder.priority(priority));
  }

  public ImageRequestBuilder<T> load(Uri uri) {
    return new ImageRequestBuilder<>(builder.load(uri));
  }

  public ImageRequestBuilder<T> load(String url) {
    return new ImageRequestBuilder<>(builder.load(url));
  }

  public ImageRequestBuilder<T> signature(Key signature) {
    return new ImageRequestBuilder<>(builder.signature(signature));
  }

  public ImageRequestBuilder<T> dontAnimate() {
    return new ImageRequestBuilder<>(builder.dontAnimate());
  }

  public ImageRequestBuilder<T> disallowHardwareConfig() {
    return new ImageRequestBuilder<>(builder.disallowHardwareConfig());
  }

  /**
   * The transformation is typed on Bitmap whatever T is, which fits the bitmap requests that
   * GlideRequests builds.
   */
  public ImageRequestBuilder<T> transform(Transformation<Bitmap> transformation) {
    return new ImageRequestBuilder<>(builder.transform(transformation));
  }

  public ImageRequestBuilder<T> listener(RequestListener<T> listener) {
    return new ImageRequestBuilder<>(builder.listener(listener));
  }

  public ImageRequestBuilder<T> error(ImageRequestBuilder<T> request) {
    // The fallback request is unwrapped to its Glide builder, so both sides of error must share
    // the type T.
    return new ImageRequestBuilder<>(builder.error(request.builder));
  }

  public ViewTarget<ImageView, T> into(ImageView view) {
    // Not wrapped: this ends the chain and starts the load into the view.
    return builder.into(view);
  }

}
