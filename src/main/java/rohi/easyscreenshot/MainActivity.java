/*
 * Hosts the main screen: two tabs, StillFragment and EditStillFragment, in a ViewPager, an ad
 * banner, and dialogs for settings, rating and choosing an image source. On creation it binds
 * GreenService, PurpleService and HomyService, calls getStart on each once connected, and unbinds
 * them in onDestroy. A capture or image request first passes a permission check, then goes out
 * through startActivityForResult and comes back in onActivityResult, which on M and later may
 * first detour through the overlay permission screen. Screen capture results are handed to
 * FBtnService through fnOpenFloatingButton; camera and gallery images are rotated, stored through
 * SGCommons and opened in CropLayer. ACTIVITY_REQUEST records which flow is pending, so
 * onRequestPermissionsResult can resume it after a permission prompt.
 */
package rohi.easyscreenshot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
{
    static String TAG = "screengrab";

    MediaProjectionManager mediaProjectionManager;
    Button button;
    /**
     * Requested together under REQUEST_EXTERNAL_STORAGE whenever write storage is missing, so the
     * prompt also asks for RECORD_AUDIO.
     */
    private static String[] PERMISSIONS_STORAGE =
            {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO };

    private static Handler handler = new Handler();
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Each request code below has a second use as code+1 (11, 1889 and 2889) when returning from
     * the overlay permission screen. CAMERA_SHOT_CODE and PICK_IMAGE_CODE only select which
     * permissions fnHasPermissionGranted checks.
     */
    private static final int FB_SCREENCAPTURE_CODE = 10;
    private static final int CAMERA_REQUEST = 1888;
    private static final int CAMERA_SHOT_CODE = 20;
    private static final int PICK_IMAGE = 2888;
    private static final int PICK_IMAGE_CODE = 30;
    /**
     * Holds FB_SCREENCAPTURE_CODE, CAMERA_REQUEST or PICK_IMAGE for the flow in progress; it is
     * set before the permission check so onRequestPermissionsResult knows what to restart.
     */
    private int ACTIVITY_REQUEST = 0;
    /**
     * Static so onDestroy can stop the FBtnService started by fnOpenFloatingButton; it stays null
     * until that first happens.
     */
    static Intent mIntent;
    // The result data kept while the overlay settings screen is open; that screen returns none.
    private Intent m_resultData;
    ContentValues m_values;
    /**
     * Set by fnCameraRequest to the MediaStore row the camera writes into, or by fnGetGallerySrc
     * to the picked image; fnGetCamGalResult reads the file path from it.
     */
    private Uri m_imageUri;
    /**
     * Screen size read in onCreate; fnGetCamGalResult pads camera and gallery bitmaps to these
     * dimensions.
     */
    int m_heightPixels;
    int m_widthPixels;
    GreenService m_GreenServer;
    boolean mGreenBounded;
    PurpleService m_PurpleServer;
    boolean mPurpleBounded;
    HomyService m_HomyServer;
    boolean mHomyBounded;
    private Button m_tbsizeBtn;
    private SGCommons mSharedData;
    /**
     * On connect, casts the binder to GreenService.LocalBinder, keeps the service instance and
     * calls getStart; on disconnect, shows a toast and clears the reference and flag that
     * fnEndGreenPurpleService checks before unbinding.
     */
    ServiceConnection mGreenConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSharedData.fgShowToastMessage("Notification Green link not available");
            mGreenBounded = false;
            m_GreenServer = null;
        }


        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            GreenService.LocalBinder mLocalBinder = (GreenService.LocalBinder) service;
            m_GreenServer = mLocalBinder.getServerInstance();
            mGreenBounded = true;
            m_GreenServer.getStart();
        }
    };

    /**
     * Same pattern as mGreenConnection for PurpleService, except the bound flag is set only after
     * getStart returns.
     */
    ServiceConnection mPurpleConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSharedData.fgShowToastMessage("Notification Purple link not available");
            mPurpleBounded = false;
            m_PurpleServer = null;
        }


        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PurpleService.LocalBinder mLocalBinder = (PurpleService.LocalBinder) service;
            m_PurpleServer = mLocalBinder.getServerInstance();
            m_PurpleServer.getStart();
            mPurpleBounded = true;
        }
    };

    /**
     * Same pattern for HomyService; the flag guards the unbind in fnEndGreenPurpleService.
     */
    ServiceConnection mHomyConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSharedData.fgShowToastMessage("Notification Home link not available");
            mHomyBounded = false;
            m_HomyServer = null;
        }


        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            HomyService.LocalBinder mLocalBinder = (HomyService.LocalBinder) service;
            m_HomyServer = mLocalBinder.getServerInstance();
            m_HomyServer.getStart();
            mHomyBounded = true;
        }
    };

    private AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mSharedData = new SGCommons(getApplicationContext());
        // The services are bound before the layout is set; BIND_AUTO_CREATE creates each one if it
        // is not already running.
        bindService(new Intent(this, GreenService.class), mGreenConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, PurpleService.class), mPurpleConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, HomyService.class), mHomyConnection, BIND_AUTO_CREATE);
        setContentView(R.layout.activity_main);
        int[] tabIcons = {R.drawable.tab_still, R.drawable.tab_editstill};

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager mainTabContent = findViewById(R.id.main_tab_content);
        setupViewPager(mainTabContent);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        Intent mainint = getIntent();

        // With pref_EXIT set, the activity is sent to the back and tab, icon and projection
        // manager setup are skipped.
        boolean bExit = mainint.getBooleanExtra("pref_EXIT",false);
        if (bExit)
        {
            moveTaskToBack(true);
        }
        else
        {
            tabLayout.setupWithViewPager(mainTabContent);

            // Icons are matched to tabs by index, so tabIcons must follow the fragment order in
            // setupViewPager: still first, edit-still second.
            for (int i = 0; i < tabIcons.length; i++) {
                tabLayout.getTabAt(i).setIcon(tabIcons[i]);
            }

            // With no stored value the default FBEDITSTILL opens tab 1; any other value, such as
            // FBSTILL, opens tab 0.
            String ft = mSharedData.fgGetStringPref("pref_FBType", "FBEDITSTILL");
            int tabPosition = 0;
            if (ft.equals("FBEDITSTILL")) {
                tabPosition = 1;
            } else tabPosition = 0;
            tabLayout.getTabAt(tabPosition).select();

            mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

            String fromservicename = getIntent().getStringExtra("pref_FROMSERVICE");
            // The ternary yields false for a null or empty extra. Only PurpleService or
            // GreenService start the screen capture request right away; any other value is
            // overwritten with an empty string, so fnSetPrefForButtonType later sees no service
            // override.
            if (!TextUtils.isEmpty(fromservicename) ?
                    (fromservicename.equals("PurpleService") || fromservicename.equals("GreenService")) : false) {
                fnShowFButton();

            } else getIntent().putExtra("pref_FROMSERVICE", "");
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        m_heightPixels = metrics.heightPixels;
        m_widthPixels = metrics.widthPixels;

        mSharedData.fgSetStringPref("pref_IadMode", "");
    }

   /**
    * Works for any of the three service names, not only Green and Purple. Unbinding happens only
    * while the bound flag is true, because unbindService throws for a connection that is not
    * bound; the server reference is cleared either way. An unknown name changes nothing.
    */
   public void fnEndGreenPurpleService(String ServiceName)
    {
        if (ServiceName.equals("GreenService"))
        {
            if (mGreenBounded)
            {
                unbindService(mGreenConnection);
                mGreenBounded = false;
            }
            m_GreenServer = null;
        }
        if (ServiceName.equals("PurpleService"))
        {
            if (mPurpleBounded)
            {
                unbindService(mPurpleConnection);
                mPurpleBounded = false;
            }
            m_PurpleServer = null;
        }
        if (ServiceName.equals("HomyService"))
        {
            if (mHomyBounded)
            {
                unbindService(mHomyConnection);
                mHomyBounded = false;
            }
            m_HomyServer = null;
        }
    }

    /**
     * The resultCode argument is used as the request code. A new MediaStore row is inserted first
     * so the camera writes the full image to that URI through EXTRA_OUTPUT; the URI is kept in
     * m_imageUri because the camera result is read from there and not from the returned intent.
     */
    private void fnCameraRequest(int resultCode)
    {
        m_values = new ContentValues();
        m_values.put(MediaStore.Images.Media.TITLE, "My Picture");
        m_values.put(MediaStore.Images.Media.DESCRIPTION, "From Camera");
        m_imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, m_values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, m_imageUri );
        startActivityForResult(intent, resultCode);
     }

     private void fnGalleryRequest(int resultCode)
     {
        Intent galintent = new Intent();
        galintent.setType("image/*");
        galintent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(galintent, "Select Picture"), resultCode );
     }

    /**
     * Fragment insertion order sets the tab positions used elsewhere: StillFragment is position 0
     * (FBSTILL), EditStillFragment is position 1 (FBEDITSTILL).
     */
    private void setupViewPager(ViewPager viewPager)
    {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.insertNewFragment(new StillFragment());
        adapter.insertNewFragment(new EditStillFragment());
        viewPager.setAdapter(adapter);
    }

    /**
     * Backs the pager with a plain list: position n returns the nth inserted fragment, and the
     * count is the list size.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter
    {
        private final List<Fragment> mFragmentList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager)
        {
            super(manager);
        }

        @Override
        public Fragment getItem(int position)
        {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount()
        {
            return mFragmentList.size();
        }


        public void insertNewFragment(Fragment fragment)
        {
            mFragmentList.add(fragment);
        }

    }

    /**
     * Relies on m_imageUri already set by fnCameraRequest; any exception is swallowed here.
     */
    private void fnGetCameraSrc(Intent data)
    {
        try
        {
            fnGetCamGalResult(data);
        }
        catch (Exception ex)
        {
        }
    }

    private void fnGetGallerySrc(Intent data)
    {

        try
        {
            // Gallery results carry the picked URI in the intent, so it replaces whatever
            // m_imageUri held before the shared handler runs.
            m_imageUri =  data.getData();
            fnGetCamGalResult(data);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Resolves m_imageUri to a file path through the MediaStore DATA column, reads its EXIF
     * orientation, decodes the file and rotates it with fgRotateBitmap. The rotated image is
     * stored as _camgalrawraw, and a copy padded to the screen size as _camgalraw, before
     * CropLayer is launched in a new task.
     */
    private void fnGetCamGalResult(Intent data )
    {
        try
        {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(m_imageUri, proj,null,null,null);
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndex(proj[0]);
            String imagePath = cursor.getString(column_index);
            cursor.close();

            ExifInterface exif = null;
            try {
                exif = new ExifInterface(imagePath);
            } catch (IOException e)
            {
            }
            int rotationExifVal = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Bitmap imgDecodable = BitmapFactory.decodeFile(imagePath);
            imgDecodable = mSharedData.fgRotateBitmap(imgDecodable, rotationExifVal);

            int croppedWidth = imgDecodable.getWidth();
            int croppedHeight = imgDecodable.getHeight();

            mSharedData.fgStoreImgToB64("_camgalrawraw", imgDecodable);

            Bitmap rawBitmap = mSharedData.fgGetPaddedBitmap(imgDecodable, m_widthPixels, m_heightPixels);
            mSharedData.fgStoreImgToB64("_camgalraw", rawBitmap);

            Intent cropLayer = new Intent(this, CropLayer.class);
            cropLayer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Orientation is judged after rotation: a 4000x3000 result is sent as Landscape, while
            // 3000x4000 or a square image is sent as Portrait.
            if (croppedWidth > croppedHeight)  cropLayer.putExtra("pref_ManualOrientation", "Landscape");
            else cropLayer.putExtra("pref_ManualOrientation", "Portrait");

            // m_CamGalImgDim is read from mSharedData after the store and pad calls above, so it
            // reflects whatever those calls left there.
            cropLayer.putExtra("pref_CamGalImgDim", mSharedData.m_CamGalImgDim);
            cropLayer.putExtra("pref_Type", "Main");

            startActivity(cropLayer);
        }
       catch(Exception ex)
       {
           // Only an exception whose message contains "filename cannot be null" leads to an alert;
           // every other failure ends the flow silently.
           String emsg =  ex.getMessage();
           if (emsg.contains("filename cannot be null"))
           {
               fnShowAlertMessage( getString(R.string.dlg_glperr_title), getString(R.string.dlg_glperr_message));
           }
       }
    }

    /**
     * Records the button type, then starts FBtnService with the screen capture result extras
     * copied in, also keeps the result intent on mSharedData.m_data, and moves the task to the
     * back so the screen stays visible. Failures are swallowed.
     */
    private void fnOpenFloatingButton(Intent data)
    {
        try
        {
            fnSetPrefForButtonType();
            mIntent = new Intent(this, FBtnService.class);
            mIntent.putExtras(data);
            mSharedData.m_data = data;
            startService(mIntent);
            moveTaskToBack(true);
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * The selected tab sets pref_FBType first (0 gives FBSTILL, 1 gives FBEDITSTILL); a
     * pref_FROMSERVICE extra then overrides it, with PurpleService giving FBEDITSTILL and
     * GreenService giving FBSTILL.
     */
    private void fnSetPrefForButtonType()
    {
        TabLayout tabLayout = findViewById(R.id.tab_layout);

        if (tabLayout.getSelectedTabPosition() == 0) mSharedData.fgSetStringPref("pref_FBType", "FBSTILL");
        if (tabLayout.getSelectedTabPosition() == 1) mSharedData.fgSetStringPref("pref_FBType", "FBEDITSTILL");

        String fromservicename = getIntent().getStringExtra("pref_FROMSERVICE");
        if (!TextUtils.isEmpty(fromservicename))
        {
            if (fromservicename.equals("PurpleService")) mSharedData.fgSetStringPref("pref_FBType", "FBEDITSTILL");
            else  if (fromservicename.equals("GreenService")) mSharedData.fgSetStringPref("pref_FBType", "FBSTILL");
        }
    }

    private String fnGetShareMessage()
    {
        String shareMsg = getString(R.string.rru_sharetransmittal);
        String pckName = getPackageName();
        String marketUrl = "https://play.google.com/store/apps/details?id="+pckName;
        // The @@@ marker in the rru_sharetransmittal string is replaced by the store listing
        // address built from this package name.
        shareMsg = shareMsg.replace("@@@", marketUrl);
        return shareMsg;
    }

     /**
      * Both checks run every time, so a missing write permission and a missing camera permission
      * can each start a request. Screen capture and gallery skip the camera check; the result is
      * true only when both checks pass.
      */
     private boolean fnHasPermissionGranted(int actionCode)
    {
        boolean hcaState = false;
        boolean hasStoreWritePermission = fnHasStoreWritePermission(actionCode);
        if(FB_SCREENCAPTURE_CODE == actionCode || PICK_IMAGE_CODE == actionCode)
        {
            hcaState = true;
        }
        else
        {
            hcaState = fnHasCameraPermission(actionCode);
        }
        return (hasStoreWritePermission ? (hcaState ? true : false) : false);
    }

    /**
     * Below M, permissions are granted at install, so the result is true. Otherwise a missing
     * grant starts an asynchronous request and returns false at once; the answer arrives later in
     * onRequestPermissionsResult. actionCode does not affect the outcome.
     */
    private boolean fnHasStoreWritePermission(int actionCode)
    {
        boolean hswState = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int storePermission = ActivityCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (storePermission != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                hswState = false;
            }
            else hswState = true;
        }
        else hswState = true;
        return hswState;
    }

    /**
     * A request is made only for CAMERA_SHOT_CODE with the camera not granted; any other action
     * code returns true whatever the grant state.
     */
    private boolean fnHasCameraPermission(int actionCode)
    {
        boolean hcaState = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int cameraPermission = ActivityCompat.checkSelfPermission(getApplication(), Manifest.permission.CAMERA);
            if (actionCode == CAMERA_SHOT_CODE && cameraPermission != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_SHOT_CODE);
                hcaState = false;
            }
            else hcaState = true;
        }
        else  hcaState = true;
        return hcaState;
    }

    public void fnRateUsReview(View view)
    {
       fnRateReviewUsD();
    }

    /**
     * Share sends the text from fnGetShareMessage through a chooser. Rate tries the market scheme
     * first and falls back to the web listing when no app handles it. Any exception while building
     * or showing the dialog is swallowed.
     */
    private void fnRateReviewUsD()
    {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            dialogBuilder.setMessage(getString(R.string.rru_message));
            dialogBuilder.setTitle(getString(R.string.rru_title));
            dialogBuilder.setNegativeButton(getString(R.string.rru_nothanks), new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.setPositiveButton(getString(R.string.rru_share), new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, fnGetShareMessage() );
                    startActivity(Intent.createChooser(sendIntent, "Share Location"));
                }
            });
            dialogBuilder.setNeutralButton(getString(R.string.rru_rateus), new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    }
                    catch(ActivityNotFoundException anfe)
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                }
            });
            dialogBuilder.show();
        } catch (Exception ex)
        {
        }
    }

    /**
     * Stores the edit-still type before asking for screen capture; fnSetPrefForButtonType later
     * rewrites it from the selected tab.
     */
    public void fnShowFButton_EditStill(View view)
    {
        mSharedData.fgSetStringPref("pref_FBType","FBEDITSTILL");
        fnShowFButton();
    }

    public void fnShowFButton_Still(View view)
    {
        mSharedData.fgSetStringPref("pref_FBType","FBSTILL");
        fnShowFButton();
    }

    /**
     * ACTIVITY_REQUEST is set before the permission check so that a permission prompt can resume
     * the capture request from onRequestPermissionsResult.
     */
    private void fnShowFButton()
    {
        mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        ACTIVITY_REQUEST = FB_SCREENCAPTURE_CODE;
        if(fnHasPermissionGranted(FB_SCREENCAPTURE_CODE))
        {
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), FB_SCREENCAPTURE_CODE);
        }
    }

    /**
     * The dialog's views are looked up only after show(), because content set with setView(int) is
     * inflated when the dialog is shown. Changes are not written back here: the radio, checkbox
     * and seek bar handlers write their own preferences.
     */
    public void fnSettings(View view)
    {
        try
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            dialogBuilder.setTitle(getString(R.string.settings_title));
            dialogBuilder.setView(R.layout.settings);
            dialogBuilder.setNegativeButton(R.string.close, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog settingsDialog = dialogBuilder.create();
            settingsDialog.show();

            RadioGroup rdogrp = settingsDialog.findViewById(R.id.rdgImgFormat);
            String imgformat = mSharedData.fgGetStringPref("pref_ImageFormat", "jpg");

            // A stored format other than jpg or png leaves neither radio button checked.
            if (imgformat.equals("jpg"))
            {
                RadioButton rdoImgfo_JPG = rdogrp.findViewById(R.id.rdoImgfo_JPG);
                rdoImgfo_JPG.setChecked(true);
            }

            if (imgformat.equals("png"))
            {
                RadioButton rdoImgfo_PNG= rdogrp.findViewById(R.id.rdoImgfo_PNG);
                rdoImgfo_PNG.setChecked(true);
            }

            CheckBox chkWatermark = settingsDialog.findViewById(R.id.chkWM);
            boolean bWmvisible = mSharedData.fgGetBoolPref("pref_WatermarkVisible", true);
            chkWatermark.setChecked(bWmvisible);

            CheckBox chkMagnet = settingsDialog.findViewById(R.id.chkMagnet);
            boolean bMagnet = mSharedData.fgGetBoolPref("pref_MagnetToSide", true);
            chkMagnet.setChecked(bMagnet);

            m_tbsizeBtn = settingsDialog.findViewById(R.id.btn_tbsize);
            int tb_Size = mSharedData.fgGetIntPref("prefTBSize", 0);
            SBObserver_TbSize sbOb = new SBObserver_TbSize();
            SeekBar sbTbSize = settingsDialog.findViewById(R.id.seekbar_tbsize);
            // Progress is restored before the listener is attached, so restoring does not write
            // prefTBSize back.
            sbTbSize.setProgress(tb_Size);
            sbTbSize.setOnSeekBarChangeListener(sbOb);

            // The preview button is sized at the stored value plus 25 dp, square: a stored 0 gives
            // 25 dp, a stored 10 gives 35 dp.
            int pxValue = mSharedData.fgGetPxFromDP(tb_Size + 25);
            LinearLayout.LayoutParams linlayoutParam = new LinearLayout.LayoutParams(pxValue, pxValue);
            linlayoutParam.gravity = Gravity.CENTER;
            m_tbsizeBtn.setLayoutParams(linlayoutParam);
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Saves each progress change to prefTBSize at once and resizes m_tbsizeBtn to progress + 25 dp
     * on a side, so the preview follows the slider; it depends on fnSettings having set
     * m_tbsizeBtn first.
     */
    private class SBObserver_TbSize implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
        {
            int pxValue = mSharedData.fgGetPxFromDP(progress + 25);
            mSharedData.fgSetIntPref("prefTBSize", progress);

            LinearLayout.LayoutParams linlayoutParam = new LinearLayout.LayoutParams(pxValue, pxValue);
            linlayoutParam.gravity = Gravity.CENTER;
            m_tbsizeBtn.setLayoutParams(linlayoutParam);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    public void fnEditCamGalImg(View view)
    {
        fnEditCamGalImg();
    }

    /**
     * Index 0 of the imgsel list starts the camera flow and index 1 the gallery flow.
     * ACTIVITY_REQUEST is set first in both so a permission prompt can resume the chosen flow.
     */
    private void fnEditCamGalImg()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(getString(R.string.dlg_imgsel))
                .setItems(R.array.imgsel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0)
                        {
                            ACTIVITY_REQUEST = CAMERA_REQUEST;
                            if(fnHasPermissionGranted(CAMERA_SHOT_CODE))
                            {
                                fnCameraRequest(CAMERA_REQUEST);
                            }
                        }
                        if (which == 1)
                        {
                            ACTIVITY_REQUEST = PICK_IMAGE;
                            if(fnHasPermissionGranted(PICK_IMAGE_CODE))
                            {
                                fnGalleryRequest(PICK_IMAGE);
                            }
                        }
                    }
                });
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog ourdialog = builder.create();
        ourdialog.show();
    }

    /**
     * Uses startActivity, not startActivityForResult, so the pick is not processed by this
     * activity.
     */
    public void fnOpenGallery(View view)
    {
        Intent Galleryint = new Intent();
        Galleryint.setAction(Intent.ACTION_PICK);
        Galleryint.setType("image/*");
        Galleryint.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Galleryint);
    }

    public void fnRdoJpgImgFormat(View view)
    {
        mSharedData.fgSetStringPref("pref_ImageFormat", "jpg");
    }

    public void fnRdoPngImgFormat(View view)
    {
        mSharedData.fgSetStringPref("pref_ImageFormat", "png");
    }

    public void fnChkWatermarkVisible(View view)
    {
        // The cast assumes the View passed in is the CheckBox; its checked state after the click
        // is what gets stored.
        CheckBox chk = (CheckBox) view;
        mSharedData.fgSetBoolPref("pref_WatermarkVisible", chk.isChecked());
    }

    public void fnChkFBMagnetToSide(View view)
    {
        CheckBox chk = (CheckBox) view;
        mSharedData.fgSetBoolPref("pref_MagnetToSide", chk.isChecked());
    }

    /**
     * Branches on ACTIVITY_REQUEST instead of requestCode, and looks only at the first grant
     * result; for PERMISSIONS_STORAGE that is WRITE_EXTERNAL_STORAGE.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            if (ACTIVITY_REQUEST == CAMERA_REQUEST)
            {
                // The camera flow checks again because a storage grant can arrive before the
                // camera permission has been asked for; that second request comes back through
                // this method.
                if (fnHasPermissionGranted(CAMERA_SHOT_CODE))
                {
                    fnCameraRequest(CAMERA_REQUEST);
                }
            }
            if (ACTIVITY_REQUEST == FB_SCREENCAPTURE_CODE)
            {
                // Relies on mediaProjectionManager having been set by fnShowFButton before the
                // permission prompt.
                startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), FB_SCREENCAPTURE_CODE);
            }
            if (ACTIVITY_REQUEST == PICK_IMAGE) fnGalleryRequest(PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that is not RESULT_OK for any of the three codes only shows the cancelled
        // toast.
        if(requestCode == FB_SCREENCAPTURE_CODE || requestCode == CAMERA_REQUEST || requestCode == PICK_IMAGE)
        {
            if (resultCode != Activity.RESULT_OK) mSharedData.fgShowToastMessage(getString(R.string.user_cancelled));
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Without overlay permission the result intent is saved and the settings
                    // screen is opened under code+1, so the original flow can be resumed when that
                    // screen returns.
                    if (!Settings.canDrawOverlays(this)) {
                        m_resultData = data;
                        Intent settintent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        if (requestCode == FB_SCREENCAPTURE_CODE) startActivityForResult(settintent, FB_SCREENCAPTURE_CODE+1);
                        if (requestCode == CAMERA_REQUEST) startActivityForResult(settintent, CAMERA_REQUEST+1);
                        if (requestCode == PICK_IMAGE) startActivityForResult(settintent, PICK_IMAGE+1);
                        }
                    else {
                        if (requestCode == FB_SCREENCAPTURE_CODE) fnOpenFloatingButton(data);
                        if (requestCode == CAMERA_REQUEST) fnGetCameraSrc(data);
                        if (requestCode == PICK_IMAGE) fnGetGallerySrc(data);
                    }
                } else {
                    if (requestCode == FB_SCREENCAPTURE_CODE) fnOpenFloatingButton(data);
                    if (requestCode == CAMERA_REQUEST) fnGetCameraSrc(data);
                    if(requestCode == PICK_IMAGE) fnGetGallerySrc(data);
                }
            }
        }

        // Returning from the overlay permission screen
        if(requestCode == FB_SCREENCAPTURE_CODE+1 || requestCode == CAMERA_REQUEST+1 || requestCode == PICK_IMAGE+1)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // The saved intent replaces the one from the settings screen. Each flow shows the
                // retry alert and then continues with the saved data without checking
                // canDrawOverlays again.
                data = m_resultData;
                if (requestCode == FB_SCREENCAPTURE_CODE + 1) {
                    fnShowAlertMessage("Retry upon Permission", "Please try again after permission granted");
                    fnOpenFloatingButton(data);
                    }
                    if (requestCode == CAMERA_REQUEST + 1) {
                        fnShowAlertMessage("Retry upon Permission", "Please try again after permission granted");
                        fnGetCameraSrc(data);
                    }
                    if(requestCode == PICK_IMAGE + 1) {
                        fnShowAlertMessage("Retry upon Permission", "Please try again after permission granted");
                        fnGetGallerySrc(data);
                    }
                }
            }
    }

    /**
     * Shows a modal alert with a single close button; it is used for the retry notice and the
     * gallery path error.
     */
    private void fnShowAlertMessage( String title, String message)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(title);
        dialogBuilder.setNegativeButton(R.string.close, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onDestroy()
    {
        // mIntent is static and only set once a floating button service has been started, so the
        // null check skips stopService otherwise.
        if (mIntent != null) stopService(mIntent);
        // All three services are released through the same helper, which unbinds only those still
        // marked bound.
        fnEndGreenPurpleService("GreenService");
        fnEndGreenPurpleService("PurpleService");
        fnEndGreenPurpleService("HomyService");
        super.onDestroy();
    }
}
