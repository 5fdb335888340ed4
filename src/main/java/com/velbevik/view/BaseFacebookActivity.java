/*
 * Gives screens one entry point for Facebook actions. performFacebookAction checks the network,
 * then the current token, and either runs onFacebookActionReady, defers to
 * onFacebookActionPostponed, or starts the login whose callback ends in handleRequest. Shares are
 * built by buildContent from a Bundle of string fields, as photo content when a local picture file
 * is given and link content otherwise, then shown through the SDK ShareDialog. Login and share
 * results come back through one lazily created CallbackManager that onActivityResult must feed, so
 * an override of onActivityResult has to call through. Subclasses fill in publishToFacebook,
 * logFacebookShare and onPostShare.
 */
package com.velbevik.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.Kurdistan_tourism.guide.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.velbevik.dao.JournalDao;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Screens that sign in with Facebook or share to it.
 *
 * A Facebook action (a share type such as 302, 304, 310, or the login 309) first needs a
 * Facebook session: with one, onFacebookActionReady(code) runs at once; without, the login runs
 * and handleRequest(code) follows it. A share that can't be shown now (no Facebook app set up on
 * the device) goes to onFacebookActionPostponed(code), so the screen can keep it for later.
 */
public class BaseFacebookActivity extends BaseMtripActivity {

    /** The Facebook action waiting for the login, or -1. */
    protected int pendingRequestCode = -1;

    /** Pictures go to Facebook as files on Wi-Fi; otherwise their shares wait. */
    protected boolean useDirectUpload;

    /**
     * Created on first use by getCallbackManager and shared by every login and share callback;
     * until then it is null.
     */
    private CallbackManager callbackManager;

    private CallbackManager getCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        return callbackManager;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded before the superclass so the SDK delivers login and share results to the
        // callbacks; before any Facebook flow has started there is nothing to forward.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so a network change while the screen was in the background is
        // seen when it returns.
        useDirectUpload = AppUtils.isWifiConnected(getApplicationContext());
    }

    /** The journal store, which keeps what was posted to Facebook. */
    public final JournalDao getFacebookHelper() {
        return getOrCreateDao();
    }

    /** The token of the Facebook session, or null without one. */
    public final String getAccessToken() {
        // Without an initialised SDK there is no session, so null is returned before AccessToken
        // is read.
        if (!FacebookSdk.isInitialized()) {
            return null;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        // An expired token counts as no session, so performFacebookAction goes through the login
        // again.
        return token == null || token.isExpired() ? null : token.getToken();
    }

    /**
     * Signs in with Facebook, then handleRequest(requestCode) runs.
     */
    public final void startFacebookLogin(final int requestCode) {
        // Recorded first, so onLoginFailed and handleRequest can clear it whichever way the login
        // ends.
        pendingRequestCode = requestCode;

        if (!FacebookSdk.isInitialized()) {
            // No Facebook application is set up in this build: the login can't start.
            onLoginFailed(requestCode, null);
            return;
        }

        LoginManager loginManager = LoginManager.getInstance();
        // The callback captures this call's requestCode, which is the code handled when the login
        // ends.
        loginManager.registerCallback(getCallbackManager(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // A screen that is closing when the login returns gets nothing, and
                // pendingRequestCode stays set.
                if (!isFinishing()) {
                    handleRequest(requestCode);
                }
            }

            @Override
            public void onCancel() {
                onLoginFailed(requestCode, null);
            }

            @Override
            public void onError(FacebookException e) {
                // The error is logged, and its message is shown to the user through
                // onOperationFailed.
                AppUtils.logException(e, false);
                onLoginFailed(requestCode, e.getMessage());
            }
        });
        // Only read permissions are asked for; the result comes back through onActivityResult into
        // the callback above.
        loginManager.logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    /**
     * Common ending for a cancelled, failed or impossible login. E.g. a cancelled login for 302
     * clears the pending code, calls handleRequest(-1), then onOperationFailed(-1, 302, null),
     * which shows the generic error text.
     */
    private void onLoginFailed(int requestCode, String message) {
        pendingRequestCode = -1;
        if (!isFinishing()) {
            handleRequest(-1);
            onOperationFailed(-1, requestCode, message);
        }
    }

    /**
     * The Facebook session is there for the action: by default the action runs.
     */
    protected void handleRequest(int requestCode) {
        // Cleared only when this is the awaited action; a different code leaves the pending one
        // waiting.
        if (requestCode == pendingRequestCode) {
            pendingRequestCode = -1;
        }
        // Runs for every code, including -1 after a failed login, so overrides of
        // onFacebookActionReady can see -1 when there is no session.
        onFacebookActionReady(requestCode);
    }

    /**
     * Runs the action at once with a Facebook session, after the login otherwise. Offline, the
     * action is postponed.
     */
    public final void performFacebookAction(int requestCode) {
        // The network comes first: offline, neither the token nor the login is tried.
        if (!AppUtils.isOnline(getApplicationContext())) {
            onFacebookActionPostponed(requestCode);
        } else if (getAccessToken() != null) {
            onFacebookActionReady(requestCode);
        } else {
            startFacebookLogin(requestCode);
        }
    }

    /**
     * This and the following one-line methods are other names for performFacebookAction, except
     * isOnline, which checks the network through requireNetwork, and the Bundle overload of
     * shareOnFacebook, which goes to shareBundle.
     */
    public final void requestFacebookAction(int requestCode) {
        performFacebookAction(requestCode);
    }

    public final void requestFacebookShare(int requestCode) {
        performFacebookAction(requestCode);
    }

    public final void startFacebookRequest(int requestCode) {
        performFacebookAction(requestCode);
    }

    /** True when online; otherwise the message is shown. */
    public final boolean isOnline(int messageId) {
        return requireNetwork(messageId);
    }

    public final void startShare(int shareType) {
        performFacebookAction(shareType);
    }

    public final void shareOnFacebook(int shareType) {
        performFacebookAction(shareType);
    }

    public final void shareOnFacebook(Bundle content, int shareType) {
        shareBundle(content, shareType);
    }

    /** The action can run: the screen shares what it has to share. */
    protected void onFacebookActionReady(int requestCode) {
        // By default the ready action goes to publishToFacebook, which does nothing unless a
        // subclass overrides it.
        publishToFacebook(requestCode);
    }

    /** The action can't run now: the screen may keep it for later. */
    protected void onFacebookActionPostponed(int requestCode) {
        // By default the action goes to logFacebookShare, which does nothing unless a subclass
        // keeps it.
        logFacebookShare(requestCode);
    }

    /** Posts the content of the action. */
    protected void publishToFacebook(int requestCode) {
    }

    /** Keeps the content of the action, to post it later. */
    protected void logFacebookShare(int requestCode) {
    }

    /** A share went through. */
    protected void onPostShare(int shareType) {
    }

    /** A Facebook operation failed: the user is told. */
    public void onOperationFailed(Integer resultCode, Integer operationCode, String errorMessage) {
        // Skipped on a closing screen; an empty message falls back to the generic error string,
        // and the two codes are not shown.
        if (!isFinishing()) {
            showInfoMessage(StringUtils.isEmpty(errorMessage)
                    ? getString(R.string.An_error_has_occured__please_try_later) : errorMessage);
        }
    }

    /**
     * Shares a post: "link" with "caption"/"description" and "picture" (an image URL), or
     * "picture_local" (a picture file).
     */
    public final void shareBundle(Bundle params, final int shareType) {
        // A null Bundle, or one without a readable picture file or a link, gives no content.
        ShareContent content = params == null ? null : buildContent(params);

        // No content or no configured SDK postpones the share rather than failing, so the subclass
        // can keep it.
        if (content == null || !FacebookSdk.isInitialized()) {
            onFacebookActionPostponed(shareType);
            return;
        }

        ShareDialog dialog = new ShareDialog(this);
        // canShow is false when no share mode on the device can handle this content, e.g. photo
        // content without the Facebook app; that also postpones.
        if (!dialog.canShow(content)) {
            onFacebookActionPostponed(shareType);
            return;
        }

        // Success reaches onPostShare with the share type, a cancel is silent, and an error is
        // logged and shown through onOperationFailed.
        dialog.registerCallback(getCallbackManager(), new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                onPostShare(shareType);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                AppUtils.logException(e, false);
                onOperationFailed(-1, shareType, e.getMessage());
            }
        });
        // The dialog's result returns through onActivityResult into the shared callback manager.
        dialog.show(content);
    }

    /** Shares a place's review: the place's page with the review as the quote. */
    public final void shareReview(String reviewText, String placeUrl, String shareText) {
        Bundle params = new Bundle();
        params.putString("link", placeUrl);
        // An empty review falls back to shareText, and either one becomes the quote on the place's
        // link. The fixed type 312 is what onPostShare or the postponed path receives.
        params.putString("description", StringUtils.isEmpty(reviewText) ? shareText : reviewText);
        shareBundle(params, 312);
    }

    /**
     * Posts a link with a quote and reports the outcome to the callback.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public final void publishToFacebook(int shareType, String name, String link, String description, String quote,
                                        FacebookCallback callback) {
        Bundle params = new Bundle();
        params.putString("link", link);
        params.putString("name", name);
        // The quote is used only when description is empty.
        params.putString("description", StringUtils.isEmpty(description) ? quote : description);
        ShareContent content = buildContent(params);

        // Unlike shareBundle, canShow is not asked here, and only the given callback, if any,
        // hears the outcome; onPostShare and onOperationFailed are not called.
        if (content == null || !FacebookSdk.isInitialized()) {
            onFacebookActionPostponed(shareType);
            return;
        }

        ShareDialog dialog = new ShareDialog(this);
        if (callback != null) {
            dialog.registerCallback(getCallbackManager(), callback);
        }
        dialog.show(content);
    }

    /**
     * Posts a place: its page (link) with its name, picture and text, and reports the outcome to
     * the callback.
     */
    @SuppressWarnings("rawtypes")
    public final void shareOnFacebook(int shareType, String name, String link, String pictureUrl, String text,
                                      FacebookCallback callback) {
        // Forwards text as the description with no quote, so an empty text leaves the link without
        // a quote.
        publishToFacebook(shareType, name, link, text, null, callback);
    }

    /** Shares the fields of a saved post (the same names as shareBundle). */
    public final void shareData(JSONObject data, int shareType) {
        Bundle params = new Bundle();
        if (data != null) {
            // Only these keys are copied, and only when non-empty; null data gives an empty Bundle
            // with nothing to build a post from.
            for (String key : new String[]{"link", "caption", "description", "picture", "picture_local", "name"}) {
                String value = data.optString(key, null);
                if (!StringUtils.isEmpty(value)) {
                    params.putString(key, value);
                }
            }
        }
        shareBundle(params, shareType);
    }

    /** Shares a picture file. */
    public final void sharePicture(String picturePath, int shareType) {
        Bundle params = new Bundle();
        // A picture file takes priority in buildContent, so this always builds photo content or
        // none.
        params.putString("picture_local", picturePath);
        shareBundle(params, shareType);
    }

    private ShareContent buildContent(Bundle params) {
        String localPicture = params.getString("picture_local");
        if (!StringUtils.isEmpty(localPicture)) {
            // The whole file is decoded into memory; a missing or unreadable file gives null and
            // the caller postpones the share.
            Bitmap bitmap = BitmapFactory.decodeFile(localPicture);
            if (bitmap == null) {
                return null;
            }
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(bitmap)
                    .setCaption(params.getString("description"))
                    .build();
            return new SharePhotoContent.Builder().addPhoto(photo).build();
        }

        String link = params.getString("link");
        // Without a picture file a link is required; e.g. a link with the description "Great view"
        // gives link content with that quote.
        if (StringUtils.isEmpty(link)) {
            return null;
        }

        ShareLinkContent.Builder builder = new ShareLinkContent.Builder().setContentUrl(Uri.parse(link));
        String description = params.getString("description");
        if (!StringUtils.isEmpty(description)) {
            builder.setQuote(description);
        }
        return builder.build();
    }
}
