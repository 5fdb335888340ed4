/*
 * Offers two ways to send the stored text. The tapped index picks a mailto: or an smsto:
 * ACTION_SENDTO intent carrying the "KY_TEXT" argument, and the dialog closes whether or not an
 * app was started.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;

/**
 * Sends a text (for example a flight's details) by e-mail or by message, through the apps that
 * handle mailto: and smsto: links.
 */
public class ShareDialog extends BaseDialogFragment
{
  public static void showText(final FragmentManager fm, final String text)
  {
    // Runs removeFragmentByTag on the class tag before the new instance is shown under it.
    removeFragmentByTag(fm, ShareDialog.class.toString());
    final ShareDialog dialog = new ShareDialog();
    final Bundle args = new Bundle();
    args.putString("KY_TEXT", text);
    dialog.setArguments(args);
    dialog.show(fm, ShareDialog.class.toString());
  }

  @Override
  protected final AlertDialog createDialog()
  {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
    // The index follows this array: 0 e-mail, 1 message.
    builder.setItems(new CharSequence[] {getString(R.string.Email), getString(R.string.Message)}, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Read at click time from the arguments that showText set.
        final String text = getArguments().getString("KY_TEXT");
        final Intent intent;
        if (which == 0) {
          // The mailto: link has no address, so the user picks the recipient; the text goes in
          // EXTRA_TEXT.
          intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
          intent.putExtra(Intent.EXTRA_TEXT, text);
        } else {
          intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
          // Messaging apps read the body from the "sms_body" extra instead of EXTRA_TEXT.
          intent.putExtra("sms_body", text);
        }
        try {
          // Catching here keeps a missing handler from crashing the host; the dialog is dismissed
          // either way.
          startActivity(intent);
        } catch (Exception e) {
          // No app handles the link.
          AppUtils.logException(e, false);
        }
        dismiss();
      }
    });
    final AlertDialog dialog = builder.create();
    dialog.setOnShowListener(new RecyclerDialogShowListener(this, dialog));
    return dialog;
  }
}
