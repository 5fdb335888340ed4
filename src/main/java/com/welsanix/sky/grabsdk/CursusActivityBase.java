/*
 * Supplies the shared behaviour that every SDK screen extends. During its lifecycle it registers
 * itself with the Grab singleton as the current activity: on create, again on resume, and it
 * unregisters on destroy only when it is still the registered one. It also tints the toolbar and
 * back arrow from Grab's styles, where 0 means no colour is set. It shows alerts and the
 * fragment-based working dialog, and returns to the shopping start screen. Two static helpers
 * GZIP-compress text to bytes and back, and turn any failure into null on compressing or "" on
 * decompressing.
 */
package com.welsanix.sky.grabsdk;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base of the SDK's screens: keeps Grab's current activity up to date, styles the toolbar with
 * the host's navigation colours, and offers alerts, the working dialog and the way back to the
 * shopping screen.
 */
public class CursusActivityBase extends AppCompatActivity {

    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK needs Grab.initialize before any of its screens; a screen restored without it
        // (the process was ended in the background) closes.
        if (Grab.getInstance() == null) {
            finish();
            return;
        }
        // Marks this screen as the current one; onResume repeats this when the user comes back to
        // it.
        Grab.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded because the Grab instance may be absent.
        if (Grab.getInstance() != null) {
            Grab.getInstance().setCurrentActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only while it still points here, so an older screen being destroyed
        // does not clear a newer screen that registered in its own onResume.
        if (Grab.getInstance() != null && Grab.getInstance().getCurrentActivity() == this) {
            Grab.getInstance().setCurrentActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // A colour value of 0 means unset: the background then keeps its themed colour, while the
        // title falls back to white.
        if (toolbar != null && Grab.getGrabStyles() != null) {
            if (Grab.getGrabStyles().getNavigationControllerBackgroundColor() != 0) {
                toolbar.setBackgroundColor(Grab.getGrabStyles().getNavigationControllerBackgroundColor());
            }
            toolbar.setTitleTextColor(Grab.getGrabStyles().getNavigationControllerTextColor() != 0
                    ? Grab.getGrabStyles().getNavigationControllerTextColor()
                    : ContextCompat.getColor(this, R.color.cursus_white));
        }
    }

    /**
     * The saved state when the screen is being restored, else the extras it was started with.
     */
    protected Bundle initializeBundle(Bundle savedInstanceState) {
        // Restored state wins over the launch extras; the result is null when there is neither.
        if (savedInstanceState != null) {
            return savedInstanceState;
        }
        return getIntent() != null ? getIntent().getExtras() : null;
    }

    /**
     * The back arrow, in the host's navigation text colour (white when none is set).
     */
    protected Drawable getTintedBackButton() {
        // mutate() gives this arrow its own drawable state, so the colour filter does not tint
        // other users of the same resource.
        Drawable backArrow = ContextCompat.getDrawable(this, android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material).mutate();
        int color = ContextCompat.getColor(this, R.color.cursus_white);
        if (Grab.getGrabStyles() != null && Grab.getGrabStyles().getNavigationControllerTextColor() != 0) {
            color = Grab.getGrabStyles().getNavigationControllerTextColor();
        }
        backArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return backArrow;
    }

    public void alertMessage(String message) {
        // An empty title means no title is set (see the isNullOrEmpty check below).
        alertMessage(message, "", false);
    }

    /**
     * @param finishOnOk the screen closes when the alert is dismissed
     */
    public void alertMessage(String message, boolean finishOnOk) {
        alertMessage(message, "", finishOnOk);
    }

    public void alertMessage(String message, String title, final boolean finishOnOk) {
        // No dialog is shown on a screen that is already closing.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(!finishOnOk)
                .setPositiveButton(R.string.okay, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finishOnOk) {
                            finish();
                        }
                    }
                });
        if (!StringHelpers.isNullOrEmpty(title)) {
            builder.setTitle(title);
        }
        builder.show();
    }

    /**
     * Back to the screen the shopping started on, closing the screens above it; the extras go to
     * it (CursusHomeActivity reads LAUNCH_ORDERS and FINISH_AFTER_LAUNCH).
     */
    public void goToMainMenu(View view) {
        goToMainMenu(view, null);
    }

    public void goToMainMenu(View view, Bundle extras) {
        // The host's registered start class if there is one, else CursusHomeActivity.
        Class<?> startClass = Grab.getShoppingActivityStartClass();
        Intent intent = new Intent(this, startClass != null ? startClass : CursusHomeActivity.class);
        // CLEAR_TOP closes every screen above the target if it is already in the task; SINGLE_TOP
        // makes that instance receive the intent through onNewIntent instead of being created
        // again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        // This screen also closes, in case it is not above the target in the task.
        finish();
    }

    public static CustomProgressDialogFragment raiseWorkingDialog(FragmentActivity activity, boolean isCancellable,
                                                                  CustomProgressDialogFragment.DialogCancelListener cancelListener,
                                                                  String cancelRequestTag, boolean showBackgroundDim,
                                                                  int layoutResourceId, int progressBarColorId, String msgText,
                                                                  boolean checkStylesBGColor) {
        // Delegates with an empty bottom text and the top text visible.
        return raiseWorkingDialog(activity, isCancellable, cancelListener, cancelRequestTag, showBackgroundDim,
                layoutResourceId, progressBarColorId, msgText, "", false, checkStylesBGColor);
    }

    /**
     * Shows the full-screen working dialog over the activity.
     *
     * @param hideTopText the top message is hidden and only the bottom one shows
     */
    public static CustomProgressDialogFragment raiseWorkingDialog(FragmentActivity activity, boolean isCancellable,
                                                                  CustomProgressDialogFragment.DialogCancelListener cancelListener,
                                                                  String cancelRequestTag, boolean showBackgroundDim,
                                                                  int layoutResourceId, int progressBarColorId, String msgText,
                                                                  String msgTextBottom, boolean hideTopText,
                                                                  boolean checkStylesBGColor) {
        CustomProgressDialogFragment dialog = CustomProgressDialogFragment.getInstance(isCancellable, showBackgroundDim,
                layoutResourceId, progressBarColorId, msgText, msgTextBottom, hideTopText, checkStylesBGColor);
        // Cancelability is set here as well as passed to getInstance.
        dialog.setCancelable(isCancellable);
        dialog.setCancelRequestTag(cancelRequestTag);
        dialog.setDialogCancelledListener(cancelListener);
        // The cancel tag doubles as the fragment tag. commitAllowingStateLoss lets the dialog be
        // added even after the activity has saved its state, instead of throwing; in that case the
        // dialog may be lost when the state is restored.
        activity.getSupportFragmentManager().beginTransaction().add(dialog, cancelRequestTag).commitAllowingStateLoss();
        return dialog;
    }

    /**
     * GZIP-compresses the text (UTF-8), e.g. to keep a large airport reply in the saved state.
     */
    public static byte[] compressString(String text) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bytes);
            gzip.write(text.getBytes("UTF-8"));
            // close() must come before toByteArray(), because closing writes the GZIP trailer;
            // without it the bytes are truncated and cannot be read back.
            gzip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            // A failure gives null, which decompressBytes turns into "".
            return null;
        }
    }

    public static String decompressBytes(byte[] compressed) {
        // Null input gives "", the same result as a failed read, so callers cannot tell missing
        // data from empty text.
        if (compressed == null) {
            return "";
        }
        try {
            GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Reads in 8192-byte chunks until read returns -1 at the end of the stream.
            while ((read = gzip.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            gzip.close();
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            // Data that is corrupt or not GZIP also gives "", e.g. compressString("") then
            // decompressBytes gives "" back.
            return "";
        }
    }
}
