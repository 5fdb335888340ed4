package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.f.a.h;
import com.bumptech.glide.h.j;
import com.bumptech.glide.i;
import com.bumptech.glide.load.b.p;
import com.bumptech.glide.load.b.u;
import com.bumptech.glide.load.l;
import com.velbevik.GlideRequests;
import com.velbevik.ImageRequestBuilder;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.NavigationHelper;
import com.velbevik.web.ImageUrlBuilder;
import com.velbevik.sync.GuideLoader;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.ConstructorOverloads;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewUtils;

import java.io.File;
import java.security.MessageDigest;

public class ImageLoader {

  /**
   * Shared listener that relays load success or failure to an ImageViewWithCallBack's callback. It
   * returns false so Glide still does its own handling of the target.
   */
  private static final com.bumptech.glide.f.d<Bitmap> bitmapListener =
          new com.bumptech.glide.f.d<Bitmap>() {
            @Override
            public final boolean a(p p1, h<Bitmap> p2) {
              AppUtils.logError(p1, false);
              if (p2 instanceof com.bumptech.glide.f.a.b) {
                com.bumptech.glide.f.a.b p2b = (com.bumptech.glide.f.a.b) p2;
                ImageView view = (ImageView) p2b.d();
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
            public final boolean a(Bitmap p1, h<Bitmap> p2) {
              if (p2 instanceof com.bumptech.glide.f.a.b) {
                com.bumptech.glide.f.a.b p2b = (com.bumptech.glide.f.a.b) p2;
                ImageView view = (ImageView) p2b.d();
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

  public static void loadResource(ImageView imageView, String name, int drawable) {
    loadImage(imageView, name, drawable, null);
  }

  public static void loadImage(ImageView imageView, String name, int drawable, String folder) {
    if (imageView == null) {
      return;
    }
    Context ctx = imageView.getContext();
    // A non-empty folder is passed through as the url. A positive drawable builds a url instead.
    // Otherwise only the local pictures file is tried.
    if (!TextUtils2.isEmpty(folder)) {
      loadUrl(name, folder, imageView, AppPaths.getInstance(ctx).getPicturesDir());
    } else if (drawable > 0) {
      String url = ImageUrlBuilder.buildUrl(drawable, name);
      loadUrl(name, url, imageView, AppPaths.getInstance(ctx).getPicturesDir());
    } else {
      loadLocalImage(name, imageView, false);
    }
  }

  public static void loadUrl(String name, String url, ImageView imageView, String directory) {
    loadInternal(name, url, imageView, directory, null, i.NORMAL);
  }

  public static void loadLocalImage(String name, ImageView imageView, boolean isJournal) {
    if (imageView == null) {
      return;
    }
    Context ctx = imageView.getContext();
    loadInternal(name, null, imageView,
            isJournal ? AppPaths.getInstance(ctx).getJournalPicDir() :
                    AppPaths.getInstance(ctx).getPicturesDir(),
            null, i.NORMAL);
  }

  public static void loadGraphic(String name, String url, ImageView imageView) {
    if (imageView == null) {
      return;
    }
    Context ctx = imageView.getContext();
    // This comparison is against null and is always false, so graphics always load from the
    // pictures directory and the url argument is ignored.
    loadInternal(name, null, imageView, "graphics".equalsIgnoreCase(null) ?
                    AppPaths.getInstance(ctx).getGraphicsDir() :
                    AppPaths.getInstance(ctx).getPicturesDir(),
            null, i.NORMAL);
  }

  public static void loadPicture(String name, String url, ImageView imageView, String blur) {
    if (imageView == null) {
      return;
    }
    Context ctx = imageView.getContext();
    String dir = AppPaths.getInstance(ctx).getPicturesDir();
    loadInternal(name, url, imageView, dir, blur, i.NORMAL);
  }

  public static void loadWithTransform(String name, String url, ImageView imageView, String dir) {
    loadInternal(name, url, imageView, dir, null, i.NORMAL);
  }

  public static void loadScaled(String name, String url, ImageView imageView, String dir,
                                i scali) {
    loadInternal(name, url, imageView, dir, null, scali);
  }

  private static void loadInternal(String name, String url, ImageView imageView, String dir,
                                   final String blur, i scali) {
    try {
      ImageLoader.class.getName();
      new ConstructorOverloads();
      "Looking for ".concat(String.valueOf(name));
      AppUtils.logDebug();
      if (imageView == null) {
        return;
      }
      Context context = imageView.getContext();
      // An empty name cannot form a path, so the callback is told the load failed and nothing is
      // requested.
      if (TextUtils2.isEmpty(name)) {
        if (imageView instanceof ImageViewWithCallBack) {
          ImageViewWithCallBack cimage = (ImageViewWithCallBack) imageView;
          ImageLoadCallback callback = cimage.getImageCallBack();
          if (callback != null) {
            callback.onImageFailed();
          }
        }
        return;
      }
      // The request loads the local file dir/name first. Its cache key adds the file's
      // last-modified time, so an overwritten file is not served stale from cache.
      final String path = dir + "/" + name;
      File file = new File(path);
      ImageRequestBuilder<Bitmap> main = ((GlideRequests) com.bumptech.glide.e_2.a(imageView))
              .f()
              .a(scali)
              .b(Uri.fromFile(file))
              .a(new com.bumptech.glide.g.b(path + "/" + file.lastModified()));
      // With a url and a network connection, a remote request becomes the fallback. When it
      // succeeds, its bitmap is written back to the local path so later loads find it on disk.
      if (!TextUtils2.isEmpty(url) && AppUtils.isNetworkAvailable(context)) {
        com.bumptech.glide.f.d<Bitmap> listener = new com.bumptech.glide.f.d<Bitmap>() {
          @Override
          public final boolean a(Bitmap p1, h<Bitmap> p2) {
            if (p2 instanceof com.bumptech.glide.f.a.b) {
              com.bumptech.glide.f.a.b p2b = (com.bumptech.glide.f.a.b) p2;
              ImageView view = (ImageView) p2b.d();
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
          public final boolean a(p p1, h<Bitmap> p2) {
            AppUtils.logError(p1, false);
            if (p2 instanceof com.bumptech.glide.f.a.b) {
              com.bumptech.glide.f.a.b p2b = (com.bumptech.glide.f.a.b) p2;
              ImageView view = (ImageView) p2b.d();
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
        // The words "graphics" or "pictures" as the url mean the remote address is resolved by
        // GuideLoader from name and folder. Any other value is used directly as the address.
        if ("graphics".equalsIgnoreCase(url) || "pictures".equalsIgnoreCase(url)) {
          main.b(((GlideRequests) com.bumptech.glide.e_2.b(context))
                          .f()
                          .d()
                          .c()
                          .b(listener)
                          .b(GuideLoader.getRemoteUrl(name, url, context)));
        } else {
          main.b(bitmapListener)
                  .b(((GlideRequests) com.bumptech.glide.e_2.b(context))
                          .f()
                          .d()
                          .c()
                          .b(url)
                          .b(listener));
        }
      } else if (!TextUtils2.isEmpty(blur)) {
        ImageRequestBuilder<Bitmap> thumb = ((GlideRequests) com.bumptech.glide.e_2
                .b(context))
                .f()
                .d()
                .c()
                .a(new l<Bitmap>() {
                  @Override
                  public u<Bitmap> a(Context p1, u<Bitmap> p2, int p3,
                                                             int p4) {
                    // The blur is applied only for valid target dimensions. Otherwise the resource
                    // passes through unchanged.
                    if (!j.a(p3, p4)) {
                      return p2;
                    } else {
                      com.bumptech.glide.load.b.a.e pool = com.bumptech.glide
                              .e_2.a(p1).a();
                      Bitmap bmp = p2.d();
                      Bitmap bitmap = NavigationHelper.blurBitmap(bmp, p1);
                      // A new resource is wrapped only when blurring produced a different bitmap,
                      // so the input is not re-pooled as if it were new.
                      return !bmp.equals(bitmap)
                              ? com.bumptech.glide.load.d.a.d.a(bitmap, pool) : p2;
                    }
                  }

                  @Override
                  public void a(MessageDigest p1) {
                    // The blur name feeds the cache key, so different blur files produce
                    // separately cached results.
                    p1.update(blur.getBytes(com.bumptech.glide.load.g.a));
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
        // With a blur name set and no remote load, the blurred file dir/blur serves as the
        // thumbnail while the main image loads.
        String thumb_path = dir + "/" + blur;
        main.b(thumb.b(Uri.fromFile(new File(thumb_path)))
                .b(bitmapListener));
      } else {
        main.b(bitmapListener);
      }
      // The view is made visible before the load starts. A view hidden earlier would otherwise
      // never show the result.
      imageView.setVisibility(View.VISIBLE);
      main.a(imageView);
    } catch (Exception ex) {
      AppUtils.logError(ex, false);
    }
  }

}
