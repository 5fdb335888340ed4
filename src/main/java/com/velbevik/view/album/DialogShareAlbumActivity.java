/*
 * Shows a small dialog-style chooser for sharing a picture by email, on Facebook or as a post
 * card. Each choice finishes the activity with RESULT_OK and an Intent whose action names it;
 * tapping the background or going back returns RESULT_CANCELED. Intent extras decide which buttons
 * appear.
 */
package com.velbevik.view.album;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.Kurdistan_tourism.guide.R;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.velbevik.view.BaseMtripActivity;

public class DialogShareAlbumActivity extends BaseMtripActivity {

    @Override
    protected final void startBackgroundServices(Bundle arg0) {
        super.startBackgroundServices(arg0);

        setContentView(R.layout.dialog_share_album_activity);

        // When false, the post card button and its separator are removed.
        boolean showEditButton = getIntent().getBooleanExtra("SHOW_EDIT_BTN", false);

        findViewById(R.id.sendByEmailBtn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Without a network connection the activity stays open and no result is set.
                if (requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
                    final Intent intent = new Intent();
                    intent.setAction("send_by_mail");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        final Button sendByFacebookButton = (Button) findViewById(R.id.sendByFacebookBtn);

        final boolean shareDialogUnavailable = !ShareDialog.canShow(SharePhotoContent.class);

        final boolean hasPictureToShare = getIntent().getBooleanExtra("KEY_HAS_PICTURE_TO_SHARE", false);

        // When the Facebook share dialog cannot show photo content for a picture, the button is
        // hidden, and its handler makes the same test to return the mail action instead.
        if (shareDialogUnavailable && hasPictureToShare) {
            sendByFacebookButton.setVisibility(View.GONE);
        }

        sendByFacebookButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (shareDialogUnavailable && hasPictureToShare) {
                    final Intent intent = new Intent();
                    intent.setAction("send_by_mail");
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    final Intent intent = new Intent();
                    intent.setAction("send_by_fbk");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        final View sendPostCardButton = findViewById(R.id.sendPostCardBtn);

        if (showEditButton) {
            sendPostCardButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {

                    final Intent intent = new Intent();
                    intent.setAction("SEND_POST_CARD_ACTION");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else {
            findViewById(R.id.separatorSendPostCard).setVisibility(View.GONE);
            sendPostCardButton.setVisibility(View.GONE);
        }

        // A tap on the root content view cancels, like the back action.
        findViewById(android.R.id.content).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackRequested();
            }
        });

    }

    @Override
    public final void onLocationResult(int i, int j, Location location) {
    }

    @Override
    public final boolean shouldRegisterLocationReceiver() {
        return false;
    }

    @Override
    public final void onBackRequested() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Passes any child activity's result and data straight back to this activity's caller,
        // then finishes.
        setResult(resultCode, intent);
        finish();
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
