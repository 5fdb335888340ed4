/*
 * Builds and shares a postcard image for a point of interest by drawing a chosen picture, the
 * place name, an optional licence line and the user's message onto a background asset. onCreate
 * reads the mode, and onActivityCreated loads the Poi, licence and picture state in the
 * background. The views let the user swap the picture (request 83) or edit the message (request
 * 80). Each share button first passes a storage permission check, then either builds a send Intent
 * that carries the saved card through MediaStore or enters the Facebook flow keyed by 305.
 * fileName links the rendered file, its MediaStore copy, the share record and any pending Wi-Fi
 * share.
 */
package com.velbevik.view.postcard;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.MessageDialog;
import com.velbevik.ActivityLauncher;
import com.velbevik.types.PictureSource;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.PhotoStorage;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.share.PictureShareHelper;
import com.velbevik.model.FileManager;
import com.velbevik.model.GuideCache;
import com.velbevik.model.Poi;
import com.velbevik.model.ShareRecord;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseFragment2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class PostCardFragment extends BaseFragment2 {

    /**
     * Pixel bound for the bounds check on a user-picked picture: when both decoded dimensions are
     * at most 80, the picture is decoded at sample size 1.
     */
    private final int maxSize = 80;

    /**
     * Preview size in pixels, computed in onCreate from 230x140 dp and used for thumbnails and the
     * fallback image.
     */
    private int thumbWidth, thumbHeight;

    private Poi poi;

    /**
     * True makes renderPostCard draw poi.picture from the picture cache plus the licence line;
     * false makes it decode pictureUri. Set true in onCreate and switched by result 83.
     */
    private boolean usingMtripPicture;
    /**
     * licence stays blank unless the stored licence equals "creative_common", ignoring case;
     * fileName names the rendered card and is regenerated before every share.
     */
    private String subject, licence, fileName;
    private Uri pictureUri;

    /**
     * Decides whether the Poi comes from the database by id or is a placeholder built around a
     * file name passed in the intent.
     */
    private PictureSource mode;

    private TextView poiNameView, messageView, licenceOwnerView;
    private ImageView pictureView;

    /**
     * Request 20 is the Facebook share and 21 the generic share; a grant for any code other than
     * 20 goes to the generic share. A refusal of 20 or 21 sends the user to the settings dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isPermissionGranted = grantResults != null && grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if(isPermissionGranted){
            if(requestCode==20)
                prepareFacebookShare();
            else
                prepareGenericShare();
        }
        else if(requestCode==20 || requestCode==21) {
            ((BaseMtripActivity)getActivity()).showSettingsDialog(getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1447);
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A random name per share, so each render writes a new file rather than overwriting an earlier
     * card.
     */
    private void prepareFacebookShare() {
        fileName = UUID.randomUUID().toString() + ".png";
        startFacebookShare(305);
    }

    private void prepareGenericShare() {
        fileName = UUID.randomUUID().toString() + ".png";
        launchShareIntent();
    }

    /**
     * Rendering and the MediaStore write run off the main thread, while progress dialog 93 spans
     * the whole task.
     */
    private void launchShareIntent() {
        new AsyncTask<Void, Void, Intent>(){

            @Override
            protected final void onPreExecute() {
                // The fragment's view may be gone by the time the task starts or ends, so both UI
                // callbacks stop early in that case.
                if(isViewDestroyed()) return;

                showProgressDialog(93);
            }

            @Override
            protected final Intent doInBackground(Void... paramses) {
                return buildShareIntent();
            }

            @Override
            protected final void onPostExecute(Intent intent) {
                if(isViewDestroyed()) return;

                if(intent != null) PictureShareHelper.share(PostCardFragment.this, intent);
                hideProgressDialog(93);
            }

            // Renders and saves the card under fileName first, then builds an HTML text Intent
            // and, if the saved card can be read back, attaches it as a JPEG stream.
            private Intent buildShareIntent() {
                renderPostCard(false);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/html");

                // The greeting uses the poi name, or the guide name when the poi name is null or
                // empty, as with a placeholder Poi.
                String message = getString(R.string.Postcard_from_STRING, poi.name!=null && poi.name.length()>0?poi.name:GuideCache.getGuideName(true, getDatabase()));
                message += String.format("<br/><hr> %s", GuideUtils.buildDownloadLinksHtml(getDatabase()));
                // The licence line is added only when licence is non-empty, so any value other
                // than "creative_common" leaves it out.
                if(licence!=null && licence.length()>0)
                    message += String.format("<br/><span style=\"font-family:Arial, Helvetica, sans-serif;font-size: 7px;font-weight: normal;color: #999;text-decoration: none;\">%s</span>", licence);
                message = AppUtils.formatHtml(message);
                intent.putExtra(Intent.EXTRA_TEXT, message);

                intent.putExtra(Intent.EXTRA_SUBJECT, subject);

                final Context context = getActivity().getApplicationContext();
                // If rendering failed and nothing was saved, the Intent goes out as text only with
                // the text/html type.
                if(PhotoStorage.exists(fileName, context)) {
                    Bitmap bmp = getPictureCache().getBitmap(fileName, context);
                    if(bmp != null) {
                        try{
                            // Path of the rendered card in the app data directory; it is deleted
                            // once the JPEG copy exists in MediaStore.
                            String outputFilePath = AppPaths.getInstance(context).getDataDir() + "/" + fileName;
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE, fileName);
                            values.put(MediaStore.Images.Media.BUCKET_ID, "Voyago PostCard");
                            values.put(MediaStore.Images.Media.DESCRIPTION, subject);
                            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                            // The new MediaStore row gives a content Uri that other apps can read,
                            // which is what EXTRA_STREAM carries.
                            Uri uri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                            OutputStream outStream = getActivity().getContentResolver().openOutputStream(uri);
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                            outStream.close();
                            new File(outputFilePath).delete();

                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            // The type changes to an image type only after the stream is attached,
                            // so a failed write keeps the text type.
                            intent.setType("image/jpg");

                        } catch (IOException e) {
                            AppUtils.logException(e, false);
                        }
                    }
                }

                return intent;
            }

        }.execute();
    }

    /**
     * Draws the full card on a mutable copy of the background asset and saves it under fileName.
     * It returns that bitmap only when result is true; on any exception it logs and returns null.
     */
    private Bitmap renderPostCard(boolean result) {
        try{
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            final Context context = getActivity().getApplicationContext();

            Bitmap pictureBmp = null;
            if(usingMtripPicture)
                pictureBmp = getPictureCache().getBitmap(poi.picture, context);
            else{
                if(pictureUri != null) {
                    try{
                        InputStream input = getActivity().getContentResolver().openInputStream(pictureUri);

                        // The first decode reads only the dimensions without allocating pixels. It
                        // consumes the stream, so a fresh stream is opened for the real decode.
                        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
                        onlyBoundsOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(input,null,onlyBoundsOptions);
                        if (input!=null) input.close();

                        // The sample size is 1 when both dimensions fit within maxSize; otherwise
                        // it is derived from the ratio of maxSize to the larger dimension.
                        int originalSize = onlyBoundsOptions.outHeight <= maxSize && onlyBoundsOptions.outWidth <= maxSize ? 1 : (int) Math.ceil(Math.log((double) maxSize / Math.max(onlyBoundsOptions.outHeight, onlyBoundsOptions.outWidth)) / Math.log(0.5)) ^ 2;

                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                        bitmapOptions.inSampleSize = originalSize;
                        input = getActivity().getContentResolver().openInputStream(pictureUri);
                        pictureBmp = BitmapFactory.decodeStream(input, null, bitmapOptions);
                        if (input!=null) input.close();
                    }
                    catch (Exception e) {
                        AppUtils.logException(e, false);
                    }
                }
            }

            // Covers a missing cache entry, a null Uri and a failed decode alike.
            if(pictureBmp==null)
                pictureBmp = AppUtils.decodeResource(getResources(), R.drawable.default_share);

            InputStream ins = getResources().getAssets().open("postcard_background_share.jpg", AssetManager.ACCESS_BUFFER);
            // Canvas can draw only into a mutable bitmap, so the decoded asset is converted before
            // setBitmap.
            Bitmap backgrountBmp = AppUtils.toMutable(BitmapFactory.decodeStream(ins));
            ins.close();

            int backgroundWidth = backgrountBmp.getWidth();
            int backgroundHeight = backgrountBmp.getHeight();

            // The picture is scaled to fit a 321x290 box on the left part of the card.
            int pictureWithMax = 321;
            int pictureHeightMax = 290;

            Bitmap miniPictureBmp = AppUtils.scaleToFit(pictureBmp, pictureWithMax, pictureHeightMax);

            Canvas canvas = new Canvas();
            canvas.setBitmap(backgrountBmp);

            if(miniPictureBmp != null) {
                int miniPictureBmpWidth = miniPictureBmp.getWidth();
                int miniPictureBmpHeight = miniPictureBmp.getHeight();

                // The picture is centred in the 321-wide column from x=12 and vertically within
                // the background height less 8. Example: a 300x200 picture on a 400-high
                // background gives X0=12+10=22 and Y0=4+96=100.
                int X0 = 12 + (pictureWithMax - miniPictureBmpWidth) / 2;
                int Y0 = 4 + (backgroundHeight - 8 - miniPictureBmpHeight) / 2;

                canvas.drawBitmap(miniPictureBmp, X0, Y0, paint);

                paint.setColor(Color.WHITE);
                paint.setTypeface(FontUtils.getTitleFont(context));
                paint.setFakeBoldText(true);
                paint.setTextSize(17);

                // The name is centred on the picture: with the 300-wide picture above and a
                // 100-pixel text width, x=22+150-50=122.
                int textWidth = (int)paint.measureText(poi.name);
                int textY = miniPictureBmpHeight - 6;
                canvas.drawText(poi.name, X0 + miniPictureBmpWidth / 2 - textWidth / 2, textY, paint);

                // Dropping both references lets the garbage collector reclaim the large source
                // bitmaps before the save allocates more.
                miniPictureBmp = null;
                pictureBmp = null;
                try {
                    System.gc();
                } catch (Exception e) {
                }

                // The licence line is drawn only for the poi's own picture, never for one the user
                // picked.
                if(usingMtripPicture && this.licence!=null) {
                    paint.setColor(Color.GRAY);
                    paint.setFakeBoldText(false);
                    paint.setTextSize(9);

                    paint.setTypeface(FontUtils.getLicenceFont(context));
                    canvas.drawText(licence, X0, textY + 15, paint);
                }
            }

            paint.setColor(Color.parseColor("#58595B"));
            paint.setFakeBoldText(true);
            paint.setTextSize(15);

            // Line breaks are normalised before the split, so each message line is drawn on its
            // own row.
            String text = StringUtils.normalizeLineBreaks(messageView.getText().toString());
            String[] lines = text.split("\n");
            int length = lines.length;
            int y0 = 40;
            paint.setTypeface(FontUtils.getMessageFont(context));
            // At most 20 lines are drawn at x=360, starting at y=40 and stepping 18 px, so the
            // twentieth baseline sits at 40+19*18=382.
            for(int i=0; i<length && i<20; i++){
                canvas.drawText(lines[i], 360, y0, paint);
                y0 += 18;
            }

            // Marked as a postcard so PhotoStorage stores it with that flag under the current
            // fileName, which later steps read back by that name.
            FileManager file = new FileManager();
            file.fileName = fileName;
            file.isPostcard = true;
            file.prepare();
            PhotoStorage.save(file, backgrountBmp, false, null, false, context);

            // Callers that only need the saved file pass false and get null, even on success.
            if(result)
                return backgrountBmp;
            else
                backgrountBmp = null;
        }
        catch (Exception e){
            AppUtils.logException(e, false);
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.post_card_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ((BaseMtripActivity)getActivity()).goBack();
            }
        });

        pictureView = (ImageView) view.findViewById(R.id.picturePostCardIV);
        licenceOwnerView = (TextView) view.findViewById(R.id.licenceOwnerTV);

        poiNameView = (TextView) view.findViewById(R.id.poiNameTV);
        // In MORE_PICTURE mode there is no name to show and the picture cannot be changed, so the
        // tap instruction is hidden and no listener is set.
        if(mode == PictureSource.MORE_PICTURE){
            poiNameView.setVisibility(View.GONE);
            view.findViewById(R.id.clickOnPicInstrucTV).setVisibility(View.INVISIBLE);
        }
        else {
            poiNameView.setVisibility(View.VISIBLE);
            // Opens the picture chooser for this poi id; the answer arrives in onActivityResult as
            // request 83.
            view.findViewById(R.id.pictureFL).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    final int id = poi.id;
                    Intent intent = new Intent(PostCardFragment.this.getContext(), DialogChangePicturePostCardActivity.class);
                    intent.putExtra("ID_POI_KEY", id);
                    PostCardFragment.this.startActivityForResult(intent, 83);
                }
            });
        }

        View facebookBtn = view.findViewById(R.id.shareFacebookBtn);
        // The Facebook button is hidden when the Messenger dialog cannot share a photo, so its
        // listener is never attached.
        if(!MessageDialog.canShow(SharePhotoContent.class))
            facebookBtn.setVisibility(View.GONE);
        else
            facebookBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    PostCardFragment.this.shareOnFacebookDirectlyWithCheckPermission();
                }
            });

        view.findViewById(R.id.shareBtn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                PostCardFragment.this.shareOnGenericWithCheckPermission();
            }
        });

        messageView = (TextView) view.findViewById(R.id.writeYourMessageTV);
        // Passes the current text as the starting message; the edited text comes back as request
        // 80 under "mess".
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String message = PostCardFragment.this.messageView.getText().toString();
                Intent intent = new Intent(PostCardFragment.this.getContext(), WriteYourMessageActivity.class);
                intent.putExtra("previous_message_key", message);
                PostCardFragment.this.startActivityForResult(intent, 80);
            }
        });
    }

    /**
     * Results are handled only for RESULT_OK, except a cancelled request 91, which just closes
     * progress dialog 93.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK)
            switch (requestCode){
                case 91:
                    // Request 91 resumes the Facebook flow with share code 305.
                    startFacebookShare(305);
                    break;
                case 83:
                    String action = data==null?null:data.getAction();
                    // An action of "is_mtrip_picture_key" selects the poi's own picture; any other
                    // non-null result supplies a picked image Uri in getData.
                    if("is_mtrip_picture_key".equalsIgnoreCase(action)){
                        usingMtripPicture = true;
                        DatabaseManager d = getDatabase();
                        // Follows the same three cases as resolvePostCardState: a stored remote
                        // picture shows the licence, an embedded one hides it, and otherwise the
                        // default image is shown.
                        if(FileManager.isRemote(d, poi.picture) && PhotoStorage.exists(poi.picture, getActivity().getApplicationContext())){
                            showPoiPicture();
                            licenceOwnerView.setVisibility(View.VISIBLE);
                        }
                        else if(FileManager.isEmbedded(d, poi.picture)) {
                            showPoiPicture();
                            licenceOwnerView.setVisibility(View.INVISIBLE);
                        }
                        else {
                            licenceOwnerView.setVisibility(View.INVISIBLE);
                            pictureView.setImageBitmap(AppUtils.decodeResource(getResources(), R.drawable.default_share));
                        }
                    }
                    else {
                        if(data != null) {
                            // The flag is switched only when data is present, so a result without
                            // data keeps the previous source.
                            usingMtripPicture = false;
                            pictureUri = data.getData();

                            try {
                                pictureView.setImageDrawable(new BitmapDrawable(AppUtils.decodeUri(pictureUri, getActivity().getApplicationContext())));
                                licenceOwnerView.setVisibility(View.INVISIBLE);
                            }catch (Exception e) {
                                // When the picked Uri cannot be decoded, the preview falls back to
                                // the default image scaled to the thumbnail size, while pictureUri
                                // stays set for rendering.
                                pictureView.setImageBitmap(AppUtils.scaleToFit(BitmapFactory.decodeResource(getResources(), R.drawable.default_share), thumbWidth, thumbHeight));
                            }
                        }
                    }
                    break;
                case 80:
                    if(data != null)
                        messageView.setText(data.getStringExtra("mess"));
                    break;
                // Any other OK result closes progress dialog 93, which the share flows open.
                default:
                    hideProgressDialog(93);
                    break;
            }
        else if(resultCode == Activity.RESULT_CANCELED && requestCode == 91)
            hideProgressDialog(93);
    }

    // 1147: permission granted, 1149: permission denied, the user has to enable it in the settings
    private void shareOnGenericWithCheckPermission() {
        // Request code 21 marks the generic share when the permission answer comes back in
        // onRequestPermissionsResult.
        int permission = checkStoragePermission(21);
        switch (permission) {
            case 1147:
                prepareGenericShare();
                break;
            case 1149:
                // The settings dialog uses request code 1447, the same code
                // onRequestPermissionsResult passes after a refusal.
                ActivityLauncher.showSettingsDialog(getActivity().getSupportFragmentManager(),
                        getString(R.string.Cancel),
                        getString(R.string.Settings),
                        getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                        1447,
                        null);
                break;
            default:
                break;
        }
    }

    private void shareOnFacebookDirectlyWithCheckPermission() {
        // Request code 20 routes a later grant to prepareFacebookShare.
        int permission = checkStoragePermission(20);
        switch (permission) {
            case 1147:
                prepareFacebookShare();
                break;
            case 1149:
                ActivityLauncher.showSettingsDialog(getActivity().getSupportFragmentManager(),
                        getString(R.string.Cancel),
                        getString(R.string.Settings),
                        getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                        1447,
                        null);
                break;
            default:
                break;
        }
    }

    /**
     * Loads poi.picture as a thumbnail sized to the preview dimensions from onCreate.
     */
    private void showPoiPicture() {
        pictureView.setImageBitmap(PhotoStorage.loadThumbnail(poi.picture, thumbWidth, thumbHeight, getActivity().getApplicationContext()));
    }

    /**
     * Clears view and data references so nothing outlives the fragment; the image is detached from
     * pictureView before the reference is dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        subject = licence = fileName = null;
        pictureUri = null;
        poi = null;
        licenceOwnerView = null;
        messageView = null;
        mode = null;

        if(pictureView!=null) {
            pictureView.setImageBitmap(null);
            pictureView.setImageDrawable(null);
            pictureView = null;
        }

        poiNameView = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Poi lookup and file checks run in the background, and the result code picks the preview
        // in onPostExecute.
        new AsyncTask<Void, Void, Integer>(){

            @Override
            protected final Integer doInBackground(Void... paramses) {
                return resolvePostCardState();
            }

            @Override
            protected final void onPostExecute(Integer i) {
                super.onPostExecute(i);
                if(isViewDestroyed()) return;

                // 0 is a stored remote picture with its licence shown, 1 an embedded picture
                // without licence, and any other value the default image.
                if(i == 0){
                    showPoiPicture();
                    licenceOwnerView.setVisibility(View.VISIBLE);
                    // A single space keeps the licence view filled when licence is null.
                    licenceOwnerView.setText(licence==null?" ":licence);
                }
                else if(i == 1){
                    showPoiPicture();
                    licenceOwnerView.setVisibility(View.GONE);
                }
                else {
                    pictureView.setImageResource(R.drawable.default_share);
                    licenceOwnerView.setVisibility(View.GONE);
                }

                poiNameView.setText(poi.name);
            }

            // Sets fileName, poi, subject and licence as side effects and returns 0, 1 or -1; any
            // exception, such as a missing poi, is logged and gives -1.
            private Integer resolvePostCardState() {
                try{
                    fileName = "postcard_" + UUID.randomUUID().toString() + ".png";

                    DatabaseManager d = getDatabase();
                    if(mode == PictureSource.MORE_PICTURE){
                        // A placeholder Poi with id -90 and an empty name, whose picture is the
                        // file name from the launching intent.
                        poi = new Poi(-90);
                        poi.name = "";
                        poi.picture = getActivity().getIntent().getStringExtra("file_name_key");
                    }
                    else
                        poi = Poi.getById(getActivity().getIntent().getIntExtra("ID_POI_KEY", -1), getDatabase());

                    subject = getString(R.string.Check_out_where_I_went_during_my_trip);
                    licence = FileManager.getLicence(d, poi.picture);
                    // Any licence other than "creative_common", ignoring case, becomes blank, so
                    // it is neither shown nor added to the message.
                    if(!"creative_common".equalsIgnoreCase(licence))
                        licence = "";

                    // A remote picture counts only if its file is already stored locally; an
                    // embedded one needs no such check.
                    if(FileManager.isRemote(d, poi.picture) && PhotoStorage.exists(poi.picture, getActivity().getApplicationContext())){
                        return 0;
                    }
                    else if(FileManager.isEmbedded(d, poi.picture)) {
                        return 1;
                    }
                    else
                        return -1;
                }catch (Exception e){
                    AppUtils.logException(e, false);
                    return -1;
                }
            }

        }.execute();
    }

    /**
     * Only share 305 is recorded, with the current time and the fileName of the card shared; every
     * code is then passed to the base class.
     */
    @Override
    protected final boolean onShareFinished(int requestCode) {
        if(requestCode == 305) {
            ShareRecord record = new ShareRecord();
            record.date = System.currentTimeMillis();
            record.fileName = fileName;
            ShareRecord.save(getDatabase(), record);

            return super.onShareFinished(requestCode);
        }
        else
            return super.onShareFinished(requestCode);
    }

    /**
     * For share 305 the card is rendered in the background and shared as a bitmap; a failed render
     * ends the flow through onShareFinished.
     */
    @Override
    protected final void onFacebookReady(int requestCode) {
        if(requestCode == 305) {
            new AsyncTask<Void, Void, Bitmap>(){

                @Override
                protected final void onPreExecute() {
                    showProgressDialog(93);
                }

                @Override
                protected final Bitmap doInBackground(Void[] params) {
                    return renderPostCard(true);
                }

                @Override
                protected final void onPostExecute(Bitmap bmp) {
                    if(isViewDestroyed()) return;

                    if(bmp == null)
                        onShareFinished(requestCode);
                    else
                        shareBitmap(bmp, requestCode);
                }

            }.execute();
        }

        // Runs for every request code, right after the task is started for 305.
        super.onFacebookReady(requestCode);
    }

    @Override
    protected final void onWifiUnavailable(int requestCode) {
        if(305==requestCode) {
            new AsyncTask<Void, Void, Bitmap>(){

                @Override
                protected final void onPreExecute() {
                    showProgressDialog(95);
                }

                @Override
                protected final Bitmap doInBackground(Void[] params) {
                    return renderPostCard(true);
                }

                @Override
                protected final void onPostExecute(Bitmap bmp) {
                    if(isViewDestroyed()) return;
                    hideProgressDialog(95);
                    if(bmp == null)
                        onShareFinished(requestCode);
                    else {
                        Bundle data = new Bundle();
                        data.putString("picture_local", fileName);
                        // The pending entry is keyed by "postcard_" plus fileName and stores the
                        // local file name under "picture_local".
                        getDatabase().addPendingShare("postcard_"+fileName, data);
                        GuideUtils.showShortToastRes(PostCardFragment.this.getActivity(), R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
                    }
                }

            }.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry a valid PictureSource name under "MODE_KEY"; a missing
        // or unknown value makes valueOf throw.
        mode = PictureSource.valueOf(getActivity().getIntent().getStringExtra("MODE_KEY"));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The preview size is converted from dp to pixels once, so the thumbnails match the screen
        // density.
        thumbWidth = AppUtils.dpToPx(230, metrics);
        thumbHeight = AppUtils.dpToPx(140, metrics);

        usingMtripPicture = true;
    }

}
