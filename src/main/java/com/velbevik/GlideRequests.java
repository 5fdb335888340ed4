/*
 * Wraps the RequestManager it is given and starts bitmap requests through it, handing each one to
 * ImageRequestBuilder so callers chain the app's builder instead of Glide's.
 */
package com.velbevik;

import android.graphics.Bitmap;

import com.bumptech.glide.RequestManager;

/**
 * The app's typed entry to Glide requests (what Glide's annotation processor generates as
 * GlideRequests), written as a thin wrapper over a RequestManager.
 */
public class GlideRequests {

  private final RequestManager requests;

  public GlideRequests(RequestManager requests) {
    this.requests = requests;
  }

  public ImageRequestBuilder<Bitmap> asBitmap() {
    return new ImageRequestBuilder<>(requests.asBitmap());
  }

}
