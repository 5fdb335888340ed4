/*
 * Each public method builds a send intent (text, picture stream or link) and passes it through one
 * chooser helper, which logs rather than throws when starting fails. Picture files become URIs
 * through AppUtils.getUriForFile and carry a read grant so the receiving app can open them.
 */
package com.velbevik.handler.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalDao;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sharing through the apps of the device: texts, links and pictures, each offered in the
 * system's app chooser.
 */
public final class PictureShareHelper
{
  private PictureShareHelper()
  {
  }

  /**
   * Offers the share intent in the app chooser.
   */
  public static void shareIntent(final Activity activity, final Intent intent)
  {
    try
    {
      // A null chooser title leaves the system's default; ActivityNotFoundException and similar
      // errors are caught below.
      activity.startActivity(Intent.createChooser(intent, null));
    }
    catch (Exception e)
    {
      AppUtils.logException(e, false);
    }
  }

  public static void share(final Fragment fragment, final Intent intent)
  {
    try
    {
      // Starting from a fragment not attached to an activity throws IllegalStateException, which
      // the catch logs.
      fragment.startActivity(Intent.createChooser(intent, null));
    }
    catch (Exception e)
    {
      AppUtils.logException(e, false);
    }
  }

  /**
   * Shares an HTML text, such as a link.
   */
  public static void share(final Activity activity, final String html)
  {
    shareIntent(activity, textIntent(html));
  }

  private static Intent textIntent(final String html)
  {
    final Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    // A null text is shared as empty rather than passing null to fromHtml.
    intent.putExtra(Intent.EXTRA_TEXT, AppUtils.fromHtml(html != null ? html : ""));
    return intent;
  }

  private static Uri uriOf(final Context context, final String path)
  {
    return AppUtils.getUriForFile(context, new File(path));
  }

  /**
   * Attaches the picture file to a message.
   */
  public static void shareByEmail(final Activity activity, final String picturePath)
  {
    if (picturePath == null)
    {
      return;
    }
    // One stream goes in EXTRA_STREAM, and apps are told image/jpeg whatever the file holds.
    final Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("image/jpeg");
    intent.putExtra(Intent.EXTRA_STREAM, uriOf(activity, picturePath));
    // Without this grant the receiving app could not open the content URI.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    shareIntent(activity, intent);
  }

  /**
   * Shares the picture files together.
   */
  public static void sharePictures(final Activity activity, final List<String> picturePaths)
  {
    if (picturePaths == null || picturePaths.isEmpty())
    {
      return;
    }
    final ArrayList<Uri> uris = new ArrayList<Uri>();
    for (String path : picturePaths)
    {
      // Each path is turned into a File, so a null entry throws NullPointerException before any
      // intent is made.
      uris.add(uriOf(activity, path));
    }
    // Example: one path uses ACTION_SEND with a single Uri extra; three paths use
    // ACTION_SEND_MULTIPLE with a list of three, since each action expects a different extra form.
    final Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
    intent.setType("image/jpeg");
    if (uris.size() == 1)
    {
      intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
    }
    else
    {
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    shareIntent(activity, intent);
  }

  /**
   * Shares the address of the user's published journal by e-mail.
   */
  public static void shareJournalLink(final Activity activity, final JournalDao journal, final DatabaseManager db)
  {
    final Intent intent = new Intent(Intent.ACTION_SEND);
    // message/rfc822 narrows the chooser to apps that take mail.
    intent.setType("message/rfc822");
    intent.putExtra(Intent.EXTRA_TEXT, GuideUtils.buildJournalUrl(journal, activity.getApplicationContext()));
    shareIntent(activity, intent);
  }

  /**
   * Shares the address of the current itinerary, by e-mail only or with any app.
   */
  public static void shareTrip(final Activity activity, final boolean mailOnly)
  {
    final String url = GuideUtils.buildItineraryUrl(DatabaseManager.getInstance(activity.getApplicationContext()));
    final Intent intent = new Intent(Intent.ACTION_SEND);
    // With mailOnly false, any app taking plain text is offered.
    intent.setType(mailOnly ? "message/rfc822" : "text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, url);
    shareIntent(activity, intent);
  }
}
