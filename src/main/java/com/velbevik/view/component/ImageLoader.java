/*
 * Shows bitmaps in ImageViews with Glide, trying a local file at dir/name first. Every public
 * entry point leads to loadInternal, which picks the fallback for when that file fails. If a URL
 * is given and the network is up, the fallback is a remote load whose bitmap is saved to the local
 * path; otherwise it is a blurred local file named by blur, or there is none. Views of type
 * ImageViewWithCallBack have their ImageLoadCallback told of success or failure through Glide
 * request listeners. Errors while the request is set up are logged and not rethrown.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.util.Util;
import com.velbevik.GlideRequests;
import com.velbevik.ImageRequestBuilder;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.NavigationHelper;
import com.velbevik.net.ImageUrlBuilder;
import com.velbevik.sync.GuideLoader;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;

import java.io.File;
import java.security.MessageDigest;

public class ImageLoader {

  /**
   * Shared listener for requests whose result is not saved: it passes the outcome to the view's
   * callback, if there is one, and returns false so Glide still applies its own handling of the
   * result.
   */
  private static final RequestListener<Bitmap> bitmapListener =
          new RequestListener<Bitmap>() {
            @Override
            public final boolean onLoadFailed(GlideException p1, Object model, Target<Bitmap> p2,
                                        boolean isFirstResource) {
              AppUtils.logError(p1, false);
              if (p2 instanceof ImageViewTarget) {
                ImageViewTarget p2b = (ImageViewTarget) p2;
                ImageView view = (ImageView) p2b.getView();
                if (view instanceof ImageViewWithCallBack) {
                  ImageViewWithCallBack ivbc = (ImageViewWithCallBack) view;
                  ImageLoadCallback callback = ivbc.getImageCallBack();
                  if (callback != null) {
                    callback.onImageFailed();
                  }
                }
              }
              return false;
            }

            @Override
            public final boolean onResourceReady(Bitmap p1, Object model, Target<Bitmap> p2,
                                           DataSource dataSource, boolean isFirstResource) {
              if (p2 instanceof ImageViewTarget) {
                ImageViewTarget p2b = (ImageViewTarget) p2;
                ImageView view = (ImageView) p2b.getView();
                if (view instanceof ImageViewWithCallBack) {
                  ImageViewWithCallBack ivbc = (ImageViewWithCallBack) view;
                  ImageLoadCallback callback = ivbc.getImageCallBack();
                  if (callback != null) {
                    callback.onImageLoaded();
                  }
                }
              }
              return false;
            }
          };

  /**
   * folder is null here, so only the drawable branch and the local-file branch of loadImage apply.
   */
  public static void loadResource(ImageView imageView, String name, int drawable) {
    loadImage(imageView, name, drawable, null);
  }

  /**
   * Picks the source in order: a non-empty folder is passed on as the remote URL, else a positive
   * drawable id is turned into a URL together with the name, else only the local file in the
   * pictures directory is tried. In the first two cases a download is saved to the pictures
   * directory.
   */
  public static void loadImage(ImageView imageView, String name, int drawable, String folder) {
    if (imageView == null) {
      return;
    }
    Context ctx = imageView.getContext();
    if (!StringUtils.isEmpty(folder)) {
      loadUrl(name, folder, imageView, AppPaths.getInstance(ctx).getPicturesDir());
    } else if (drawable > 0) {
      String url = ImageUrlBuilder.buildUrl(drawable, name);
      loadUrl(name, url, imageView, AppPaths.getInstance(ctx).getPicturesDir());
    } else {
      loadLocalImage(name, imageView, false);
    }
  }

  public static void loadUrl(String name, String url, ImageView imageView, String directory) {
    loadInternal(name, url, imageView, directory, null, Priority.NORMAL);
  }

  /**
   * No URL is passed, so a missing file is never fetched remotely.
   */
  public static void loadLocalImage(String name, ImageView imageView, boolean isJournal) {
    if (imageView == null) {
      return;
    }
    Context ctx = imageView.getContext();
    loadInternal(name, null, imageView,
            isJournal ? AppPaths.getInstance(ctx).getJournalPicDir() :
                    AppPaths.getInstance(ctx).getPicturesDir(),
            null, Priority.NORMAL);
  }

  /**
   * A url of "graphics" also makes loadInternal ask GuideLoader for the remote address instead of
   * loading the url as given.
   */
  public static void loadGraphic(String name, String url, ImageView imageView) {
    if (imageView == null) {
      return;
    }
    Context ctx = imageView.getContext();
    // A url of "graphics" selects the graphics directory; any other url loads from the
    // pictures directory.
    loadInternal(name, url, imageView, "graphics".equalsIgnoreCase(url) ?
                    AppPaths.getInstance(ctx).getGraphicsDir() :
                    AppPaths.getInstance(ctx).getPicturesDir(),
            null, Priority.NORMAL);
  }

  /**
   * blur names a second file in the pictures directory that is shown blurred when the main file
   * fails; it is used only when url is empty or the network is down.
   */
  public static void loadPicture(String name, String url, ImageView imageView, String blur) {
    if (imageView == null) {
      return;
    }
    Context ctx = imageView.getContext();
    String dir = AppPaths.getInstance(ctx).getPicturesDir();
    loadInternal(name, url, imageView, dir, blur, Priority.NORMAL);
  }

  /**
   * Makes the same call as loadUrl: normal priority and no blur.
   */
  public static void loadWithTransform(String name, String url, ImageView imageView, String dir) {
    loadInternal(name, url, imageView, dir, null, Priority.NORMAL);
  }

  /**
   * Same as loadWithTransform, but with the caller's Glide priority.
   */
  public static void loadScaled(String name, String url, ImageView imageView, String dir,
                                Priority scali) {
    loadInternal(name, url, imageView, dir, null, scali);
  }

  private static void loadInternal(String name, String url, ImageView imageView, String dir,
                                   final String blur, Priority scali) {
    try {
      AppUtils.logDebug();
      if (imageView == null) {
        return;
      }
      Context context = imageView.getContext();
      // An empty name reports failure to the callback and loads nothing, so the view keeps its
      // current image.
      if (StringUtils.isEmpty(name)) {
        if (imageView instanceof ImageViewWithCallBack) {
          ImageViewWithCallBack cimage = (ImageViewWithCallBack) imageView;
          ImageLoadCallback callback = cimage.getImageCallBack();
          if (callback != null) {
            callback.onImageFailed();
          }
        }
        return;
      }
      // The signature joins the path with the file's modification time, so rewriting the file
      // changes the cache key: dir "/pics" and name "a.png" modified at 500 give
      // "/pics/a.png/500". A missing file reports 0, so once a download is saved the key changes
      // and the new file is decoded instead of a cached entry.
      final String path = dir + "/" + name;
      File file = new File(path);
      ImageRequestBuilder<Bitmap> main = new GlideRequests(Glide.with(imageView))
              .asBitmap()
              .priority(scali)
              .load(Uri.fromFile(file))
              .signature(new ObjectKey(path + "/" + file.lastModified()));
      // The remote request is attached through error, so Glide starts it only after the local file
      // fails to load.
      if (!StringUtils.isEmpty(url) && AppUtils.isNetworkAvailable(context)) {
        // Listener for the remote request. On success it also writes the downloaded bitmap to path
        // so that the next call finds it locally, but it saves only when the target is an
        // ImageViewTarget.
        RequestListener<Bitmap> listener = new RequestListener<Bitmap>() {
          @Override
          public final boolean onResourceReady(Bitmap p1, Object model, Target<Bitmap> p2,
                                         DataSource dataSource, boolean isFirstResource) {
            if (p2 instanceof ImageViewTarget) {
              ImageViewTarget p2b = (ImageViewTarget) p2;
              ImageView view = (ImageView) p2b.getView();
              if (view instanceof ImageViewWithCallBack) {
                ImageViewWithCallBack ivbc = (ImageViewWithCallBack) view;
                ImageLoadCallback callback = ivbc.getImageCallBack();
                if (callback != null) {
                  callback.onImageLoaded();
                }
              }
              ViewUtils.saveBitmap(p1, path);
            }
            return false;
          }

          @Override
          public final boolean onLoadFailed(GlideException p1, Object model, Target<Bitmap> p2,
                                      boolean isFirstResource) {
            AppUtils.logError(p1, false);
            if (p2 instanceof ImageViewTarget) {
              ImageViewTarget p2b = (ImageViewTarget) p2;
              ImageView view = (ImageView) p2b.getView();
              if (view instanceof ImageViewWithCallBack) {
                ImageViewWithCallBack ivbc = (ImageViewWithCallBack) view;
                ImageLoadCallback callback = ivbc.getImageCallBack();
                if (callback != null) {
                  callback.onImageFailed();
                }
              }
            }
            return false;
          }
        };
        // "graphics" and "pictures" are keywords, not addresses; for them GuideLoader builds the
        // remote URL from the name and the keyword.
        if ("graphics".equalsIgnoreCase(url) || "pictures".equalsIgnoreCase(url)) {
          main.listener(bitmapListener)
                  .error(new GlideRequests(Glide.with(context))
                          .asBitmap()
                          .dontAnimate()
                          .disallowHardwareConfig()
                          .listener(listener)
                          .load(GuideLoader.getRemoteUrl(name, url, context)));
        } else {
          main.listener(bitmapListener)
                  .error(new GlideRequests(Glide.with(context))
                          .asBitmap()
                          .dontAnimate()
                          .disallowHardwareConfig()
                          .load(url)
                          .listener(listener));
        }
      } else if (!StringUtils.isEmpty(blur)) {
        // Fallback request for the blurred file, with a transform that blurs each decoded bitmap.
        ImageRequestBuilder<Bitmap> thumb = new GlideRequests(Glide.with(context))
                .asBitmap()
                .dontAnimate()
                .disallowHardwareConfig()
                .transform(new Transformation<Bitmap>() {
                  @Override
                  public Resource<Bitmap> transform(Context p1, Resource<Bitmap> p2, int p3,
                                                             int p4) {
                    // Sizes that Glide reports as invalid skip the blur and pass the resource
                    // through. If the blur returns a new bitmap it is wrapped in a pooled
                    // resource; if it returns the same bitmap, the original resource is reused.
                    if (!Util.isValidDimensions(p3, p4)) {
                      return p2;
                    } else {
                      BitmapPool pool = Glide.get(p1).getBitmapPool();
                      Bitmap bmp = p2.get();
                      Bitmap bitmap = NavigationHelper.blurBitmap(bmp, p1);
                      return !bmp.equals(bitmap)
                              ? BitmapResource.obtain(bitmap, pool) : p2;
                    }
                  }

                  @Override
                  public void updateDiskCacheKey(MessageDigest p1) {
                    // The blur name goes into the disk cache key, so results for different blur
                    // names are cached apart.
                    p1.update(blur.getBytes(Key.CHARSET));
                  }

                  @Override
                  public int hashCode() {
                    return 10000 + blur.hashCode();
                  }

                  @Override
                  public String toString() {
                    return "BlurTransformation( " + blur + " )";
                  }
                });
        // With a blur name set and no remote load, the blurred file dir/blur stands in when the
        // main image can't be loaded.
        String thumb_path = dir + "/" + blur;
        main.error(thumb.load(Uri.fromFile(new File(thumb_path)))
                .listener(bitmapListener));
      } else {
        main.listener(bitmapListener);
      }
      // The view is made visible before loading so that the bitmap, or whatever Glide shows on
      // failure, can be seen.
      imageView.setVisibility(View.VISIBLE);
      main.into(imageView);
    } catch (Exception ex) {
      // Any exception while the request is built or started ends here and is not rethrown.
      AppUtils.logError(ex, false);
    }
  }

}
