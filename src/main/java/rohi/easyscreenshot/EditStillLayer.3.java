package rohi.easyscreenshot;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.View;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;

public class EditStillLayer extends CSGraphicsActivity
{
    /**
     * This carries the bitmap to the background save thread.
     */
    private class SaveRunnable implements Runnable
    {
        Bitmap  m_bitmap;

        public SaveRunnable( Bitmap bitmap )
        {
            m_bitmap = bitmap;
        }

        public void run()
        {
            mSharedData.fgSaveRunnable( m_bitmap );
        }
    }

    private InterstitialAd mInterstitialAd;
    private SGCommons mSharedData;
    private Bitmap mBitmap;
    private int m_imginsertowner = 1;
    DisplayMetrics m_displayMetrics;
    ContentValues m_values;
    private Uri m_imageUri;
    static Intent mIntextData;

    private float mStartX;
    private float mStartY;
    private float mEndX;
    private float mEndY;

    /**
     * -200 marks "no crop region yet"; fnGetCropBitmap tests mStartCropX against it.
     */
    private float mStartCropX = -200;
    private float mStartCropY = -200;
    private float mEndCropX   = -200;
    private float mEndCropY   = -200;

    /**
     * These start inverted, with the minimum high and the maximum at 0, so that any real
     * coordinate narrows them on first use.
     */
    private float mStartCrExX = 100000;
    private float mStartCrExY = 100000;
    private float mEndCrExX   = 0;
    private float mEndCrExY   = 0;

    private int mIsSaved = 0;

    private View m_tbSizerView;
    private View m_tbimgView;
    private View m_tbrefreshView;
    private View m_tobotView;
    private View m_tocirView;
    private View m_tocolorView;
    private View m_tocropView;
    private View m_toflinView;
    private View m_tohom2View;
    private View m_tolinView;
    private View m_topensizeView;
    private View m_torecView;
    private View m_totexView;

    private void fnShowConfirmMessage ( String title, String message, String methodName )
    {
        // Any failure while building or showing the dialog is dropped, and no action runs.
        try
        {
            AlertDialog.Builder confirmAlertDialog = new AlertDialog.Builder ( this, AlertDialog.THEME_HOLO_LIGHT );
            confirmAlertDialog.setMessage ( message );
            confirmAlertDialog.setTitle ( title );
            confirmAlertDialog.setNegativeButton ( getString( R.string.no ), new DialogInterface.OnClickListener ()
            {
                public void onClick ( DialogInterface dialog, int which )
                {
                    dialog.dismiss ();
                }
            } );
            confirmAlertDialog.setPositiveButton ( getString( R.string.yes ), new DialogInterface.OnClickListener ()
            {
                public void onClick ( DialogInterface dialog, int which )
                {
                    // The names must match these cases exactly. An unknown name makes "yes" do
                    // nothing.
                    switch ( methodName )
                    {
                        case "fnClickHome":
                            fnClickHome ( );
                            break;
                        case "fnClickGallery":
                            fnClickGallery ( );
                            break;
                        case "fnClickExit":
                            fnClickExit ( );
                            break;
                    }
                }
            } );
            confirmAlertDialog.show ();
        }
        catch ( Exception e )
        {
        }
    }

    private void fnClickHome ()
    {
        fnRemoveView( );
        mSharedData.fgSetStringPref ( "pref_IadMode", "HOME");
        // When the interstitial is shown, this method does not navigate. The choice saved in
        // pref_IadMode is what remains of it.
        if ( mSharedData.fgPassRndBy( 27, 3, true ) == true )
        {
            if ( mInterstitialAd.isLoaded () )
                mInterstitialAd.show ();
            else
            {
                fnGoToMain();
            }
        }
        else
            fnGoToMain();

    }

    private void fnClickGallery ()
    {
        fnRemoveView( );
        mSharedData.fgSetStringPref ( "pref_IadMode", "GALLERY");
        if ( mSharedData.fgPassRndBy( 27, 3, true ) == true )
        {
            if ( mInterstitialAd.isLoaded () )
                mInterstitialAd.show ();
            else
                fnGoToGallery();
        }
        else
            fnGoToGallery();
    }

    private void fnClickExit ()
    {
        fnRemoveView( );
        mSharedData.fgSetStringPref ( "pref_IadMode", "EXIT");
        // Exit passes different arguments to fgPassRndBy than home and gallery.
        if ( mSharedData.fgPassRndBy( 6, 3, true ) == true )
        {
            if ( mInterstitialAd.isLoaded () )
                mInterstitialAd.show ();
            else
                fnExitApp ();
        }
        else
            fnExitApp ();
    }

    private void fnExitApp( )
    {
        Intent intent = new Intent ( getApplicationContext (), MainActivity.class );
        // CLEAR_TOP removes activities above MainActivity. Exit and home differ only in the
        // pref_EXIT extra.
        intent.setFlags ( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        intent.putExtra( "pref_EXIT", true );
        startActivity ( intent );
        finish();
    }

    private void fnGoToMain( )
    {
        Intent intent = new Intent ( getApplicationContext (), MainActivity.class );
        intent.setFlags ( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        intent.putExtra( "pref_EXIT", false );
        startActivity ( intent );
        finish();
    }

    private void fnGoToGallery( )
    {
        Intent intent = new Intent(  );
        intent.setAction( Intent.ACTION_PICK );
        intent.setType( "image/*" );
        // The picker is started with NEW_TASK and not for a result, so nothing is returned to this
        // activity.
        intent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
        startActivity ( intent );
    }

    /**
     * The progress dialog is shown and the crop bitmap is built on the calling thread. Only the
     * save itself runs on the new thread. mIsSaved is set once the thread starts, not when it
     * finishes.
     */
    private void fnSave ()
    {
        mSharedData.mImageProgress= ProgressDialog.show ( this, null, getString( R.string.saving) );
        Bitmap bitmap = fnGetCropBitmap();
        SaveRunnable run = new SaveRunnable (bitmap);
        Thread thread = new Thread (run);
        thread.setPriority ( Thread.MAX_PRIORITY );
        thread.start ();
        fnResumeView();
        mIsSaved= 1;
    }

    private void fnShare ()
    {
        Intent intent = new Intent ( Intent.ACTION_SEND );
        Bitmap bitmap = fnGetCropBitmap();
        // Sharing first inserts the image into MediaStore with an empty title, leaving a gallery
        // entry behind.
        Uri imgUri = Uri.parse ( MediaStore.Images.Media.insertImage ( getContentResolver (), bitmap, "", null ) );
        intent.putExtra ( Intent.EXTRA_STREAM, imgUri );
        intent.setType ( "image/*" );
        mIsSaved= 1;
        startActivity ( Intent.createChooser ( intent, "Share image via..." ) );
    }

    private void fnEditCamGalImg ()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder ( this, AlertDialog.THEME_HOLO_LIGHT );
        builder.setTitle ( getString( R.string.dlg_imgsel ) )
                .setItems ( R.array.imgsel, new DialogInterface.OnClickListener ()
                {
                    public void onClick ( DialogInterface dialog, int which )
                    {

                        String[] options = getResources ().getStringArray ( R.array.imgsel );
                        if ( which == 0 ) // New Photo
                        {
                            // Without the camera permission, a request is made with code 100.
                            // onRequestPermissionsResult then starts the camera with 1888 once
                            // permission is granted.
                            if (ActivityCompat.checkSelfPermission(getApplication(),
                                    Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // permission not granted, ask user.
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                            } else {
                                fnCameraRequest(1888);
                            }

                        }
                        if ( which == 1 ) // Choose Gallery
                        {
                            Intent intent = new Intent ();
                            intent.setType ( "image/*" );
                            intent.setAction ( Intent.ACTION_GET_CONTENT );
                            startActivityForResult ( Intent.createChooser ( intent, "Select Picture" ),
                                    2888 );
                        }
                    }
                } );
        builder.setNegativeButton ( R.string.close, new DialogInterface.OnClickListener ()
        {
            public void onClick ( DialogInterface dialog, int id )
            {
                dialog.dismiss ();
            }
        } );
        AlertDialog alertDialog = builder.create ();
        alertDialog.show ();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 100)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                mSharedData.fgShowToastMessage( "Camera permission granted" );
                fnCameraRequest(1888);
            }
            else
                mSharedData.fgShowToastMessage( "Camera permission denied" );
    }


        private void fnCameraRequest(int requestcode)
        {
            // An empty MediaStore row is inserted first so the camera writes into m_imageUri.
            // fnGetCamGalResult later reads from that same URI.
            m_values = new ContentValues ();
            m_values.put ( MediaStore.Images.Media.TITLE, "My Picture" );
            m_values.put ( MediaStore.Images.Media.DESCRIPTION, "From Camera" );
            m_imageUri = getContentResolver ().insert (
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, m_values );

            Intent intent = new Intent ( MediaStore.ACTION_IMAGE_CAPTURE );
            intent.putExtra ( MediaStore.EXTRA_OUTPUT, m_imageUri );
            startActivityForResult ( intent, requestcode );

        }

    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent intent )
    {
        super.onActivityResult ( requestCode, resultCode, intent );
        // Request code 1 passes this check and a successful result is stored, but only 1888 and
        // 2888 start a load.
        if ( requestCode == 1888 || requestCode == 2888 || requestCode == 1 )
        {
            if ( resultCode == RESULT_OK )
            {
                // The result intent is kept in a static field because loading may have to wait for
                // a round trip through the overlay permission screen. The 1889/2889 branch below
                // reuses it.
                mIntextData = intent;
                // From API 23 on, loading needs the overlay permission. The source is carried back
                // in the request code, 1888 to 1889 and 2888 to 2889, so the right loader resumes.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                    if (!Settings.canDrawOverlays(this)) {
                        Intent myIntent= new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        if (requestCode == 1888 ) // New Photo
                            startActivityForResult(myIntent, 1889);
                        if (requestCode == 2888 ) // Choose Gallery
                            startActivityForResult(myIntent, 2889);
                    }
                    else {
                        if ( requestCode == 1888 ) // New Photo
                            fnGetCameraSrc( intent );
                        if ( requestCode == 2888 ) // Choose Gallery
                            fnGetGallerySrc( intent );
                    }
                }
                else
                {
                    if ( requestCode == 1888 ) // New Photo
                        fnGetCameraSrc( intent );
                    if ( requestCode == 2888 ) // Choose Gallery
                        fnGetGallerySrc( intent );
                }
            }
            else
            {
                mSharedData.fgShowToastMessage ( getString( R.string.user_cancelled ) );
            }
        }
        // Returning from the overlay permission screen
        if ( requestCode == 1889 || requestCode == 2889 )
        {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

                if (requestCode == 1889)
                {
                    fnShowAlertMessage("Retry upon Permission","Please try again after permission granted");
                    fnGetCameraSrc(mIntextData);
                }
                if (requestCode == 2889)
                {
                    fnShowAlertMessage("Retry upon Permission","Please try again after permission granted");
                    fnGetGallerySrc(mIntextData);
                }
            }
        }
    }

    private void fnShowAlertMessage ( String title, String message )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder ( this, AlertDialog.THEME_HOLO_LIGHT );
        builder.setMessage ( message );
        builder.setTitle ( title );
        builder.setNegativeButton ( R.string.close, new DialogInterface.OnClickListener ()
        {
            public void onClick ( DialogInterface dialog, int which )
            {
                dialog.dismiss ();
            }
        } );
        AlertDialog alertDialog = builder.create ();
        alertDialog.show ();
    }

    private void fnGetCameraSrc ( Intent intent )
    {
        try
        {
            fnGetCamGalResult( intent );

        }
        catch ( Exception e )
        {
            e.getMessage ();
        }
    }

    private void fnGetGallerySrc ( Intent intent )
    {
        try
        {
            // Gallery picks replace m_imageUri with the returned URI. Camera results keep the one
            // set by fnCameraRequest.
            m_imageUri = intent.getData();
            fnGetCamGalResult( intent );

        }
        catch ( Exception e )
        {
            e.getMessage ();
        }
    }

    private void fnGetCamGalResult( Intent intent )
    {
        try
        {
            Integer screenwidth= m_displayMetrics.widthPixels;
            Integer screenheight= m_displayMetrics.heightPixels;

            Bitmap currentMap = null;
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            // The URI is resolved to a file path through the DATA column. A null or empty cursor
            // throws here and ends in the outer catch.
            Cursor cursor = getContentResolver().query(m_imageUri, filePathColumn, null, null, null);
            cursor.moveToFirst();
            String imgDecodableString = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
            cursor.close();
            ExifInterface ei = null;
            try
            {
                ei = new ExifInterface( imgDecodableString );
            }
            catch ( IOException e )
            {
            }
            int orientation = ei.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED );
            currentMap = BitmapFactory.decodeFile ( imgDecodableString );
            Bitmap rotatedBitmap= mSharedData.fgRotateBitmap( currentMap, orientation );
            int origw= rotatedBitmap.getWidth();
            int origh= rotatedBitmap.getHeight();
            // Two copies are stored: the rotated image at full size, and the same image padded to
            // the screen size.
            mSharedData.fgStoreImgToB64( "_camgalrawraw", rotatedBitmap);

            Bitmap orgbitmap= mSharedData.fgGetPaddedBitmap( rotatedBitmap, screenwidth, screenheight );
            mSharedData.fgStoreImgToB64( "_camgalraw", orgbitmap);
            Intent cropIntent = new Intent ( EditStillLayer.this, CropLayer.class );
            cropIntent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
            // Orientation is judged after the EXIF rotation, and a square image counts as
            // Portrait.
            if ( origw > origh )
                cropIntent.putExtra ( "pref_ManualOrientation", "Landscape");
            else
                cropIntent.putExtra ( "pref_ManualOrientation", "Portrait");
            cropIntent.putExtra ( "pref_CamGalImgDim", mSharedData.m_CamGalImgDim );
            // Only 2 selects the circular type. The default of 1 and every other value give
            // "Rect".
            if ( m_imginsertowner == 2 )
                cropIntent.putExtra ( "pref_Type", "Circ" );
            else
                cropIntent.putExtra ( "pref_Type", "Rect" );
            startActivity ( cropIntent );
            mSharedData.fgSetBoolPref ( "pref_ComingFromII", false );
        }
        catch ( Exception e )
        {
            // Only this message shows an alert; all other failures end silently.
            if ( e.getMessage().contains ( "filename cannot be null" ) )
                fnShowAlertMessage ( getString( R.string.dlg_glperr_title ), getString( R.string.dlg_glperr_message ) );
        }

    }

    /**
     * Shape 0 is a text element, and 1 or 2 is an image element. Angles other than 0, 90, 180 or
     * 270, or any other shape, fall back to the text 0° icon.
     */
    private Drawable fnGetDrawableRotate ( int angle, int shape )
    {
        Drawable drawRotate= getResources ().getDrawable( R.drawable.btn_textrot_0 );
        // Text element
        if ( shape == 0 )
        {
            if ( angle == 0 )
            {
                drawRotate= getResources ().getDrawable( R.drawable.btn_textrot_0 );
                return ( drawRotate );
            }
            if ( angle == 90 )
            {
                drawRotate= getResources ().getDrawable( R.drawable.btn_textrot_90 );
                return ( drawRotate );
            }
            if ( angle == 180 )
            {
                drawRotate= getResources ().getDrawable( R.drawable.btn_textrot_180 );
                return ( drawRotate );
            }
            if ( angle == 270 )
            {
                drawRotate= getResources ().getDrawable( R.drawable.btn_textrot_270 );
                return ( drawRotate );
            }
        }
        // Image elements
        if ( shape == 1||shape == 2 )
        {
            if ( angle == 0 )
            {
                drawRotate= getResources ().getDrawable( R.drawable.btn_imgrot_0 );
                return ( drawRotate );
            }
            if ( angle == 90 )
            {
                drawRotate= getResources ().getDrawable( R.drawable.btn_imgrot_90 );
                return ( drawRotate );
            }
            if ( angle == 180 )
            {
                drawRotate= getResources ().getDrawable( R.drawable.btn_imgrot_180 );
                return ( drawRotate );
            }
            if ( angle == 270 )
            {
                drawRotate= getResources ().getDrawable( R.drawable.btn_imgrot_270 );
                return ( drawRotate );
            }
        }
        return ( drawRotate );
    }

    private Bitmap fnGetCropBitmap ()
    {
        Integer screenwidth = m_displayMetrics.widthPixels;
        Integer screenheight = m_displayMetrics.heightPixels;
        Bitmap orgbitmap;
        int w,h;
        float fw,fh;
        float fsx;
        float fsy;

        // mStartCropX stays at -200 until a crop region is set. In that case the whole bitmap is
        // passed on with the screen size instead of a cut-out.
        if ( mStartCropX== -200 )
        {
            orgbitmap = mSharedData.fgGetBitmapWithLogo( mBitmap, screenwidth, screenheight );
            return ( orgbitmap );
        }
        fsx= mStartCropX;
        fsy= mStartCropY;
        fw= mEndCropX;
        fh= mEndCropY;

        // Only the start corner is clamped to 0, and width and height come from the end minus the
        // clamped start. For example, start -15 and end 300 gives fsx 0 and w 300. The int casts
        // truncate, so 10.7 becomes 10.
        if ( fsx < 0 )
            fsx = 0;
        if ( fsy < 0 )
            fsy = 0;

        w=(int) (fw-fsx);
        h=(int) (fh-fsy);

        Bitmap bitc= Bitmap.createBitmap ( mBitmap,(int) fsx,(int) fsy, w,h);
        orgbitmap = mSharedData.fgGetBitmapWithLogo( bitc, w, h );

        return ( orgbitmap );
    }

    /**
     * This grows the bounding box of the drawn stroke by a 20 px margin on each side. The initial
     * 100000 and 0 make the first point always replace them: mStartX 50 gives mStartCrExX 30 and
     * mEndCrExX 70.
     */
    private void fnSetCropEx()
    {
        if ( mStartX != -200 )
        {
            if ( mStartCrExX > mStartX )
                mStartCrExX= mStartX-20;
        }
        if ( mStartX != -200 )
        {
            if ( mEndCrExX < mStartX )
                mEndCrExX= mStartX+20;
        }
        // End coordinates are only counted when greater than 0, while start coordinates only skip
        // the -200 sentinel. An end point at 0 or below never widens the box.
        if ( mEndX > 0 )
        {
            if ( mStartCrExX > mEndX )
                mStartCrExX= mEndX-20;
        }
        if ( mEndX > 0 )
        {
            if ( mEndCrExX < mEndX )
                mEndCrExX= mEndX+20;
        }
        if ( mStartY != -200 )
        {
            if ( mStartCrExY > mStartY )
                mStartCrExY= mStartY-20;
        }
        if ( mStartY != -200 )
        {
            if ( mEndCrExY < mStartY )
                mEndCrExY= mStartY+20;
        }
        if ( mEndY > 0 )
        {
            if ( mStartCrExY > mEndY )
                mStartCrExY= mEndY-20;
        }
        if ( mEndY > 0 )
        {
            if ( mEndCrExY < mEndY )
                mEndCrExY= mEndY+20;
        }
    }

    private void fnDeHilitVis2( View viewtoshow )
    {
        m_topensizeView.setVisibility( View.GONE );
        m_tocolorView.setVisibility( View.GONE );
        m_tbSizerView.setVisibility( View.GONE );
        m_tbimgView.setVisibility( View.GONE );
        // A null view only hides the four panels.
        if ( viewtoshow != null )
            viewtoshow.setVisibility( View.VISIBLE );
    }

    private void fnDeHilitVis( View fromview, View viewtoshow )
    {
        // This is a reference comparison. Only the bottom bar view hides the whole group.
        if ( fromview ==  m_tobotView )
        {
            m_tbrefreshView.setVisibility( View.GONE );
            m_tohom2View.setVisibility( View.GONE );
            m_tolinView.setVisibility( View.GONE );
            m_toflinView.setVisibility( View.GONE );
            m_torecView.setVisibility( View.GONE );
            m_tocirView.setVisibility( View.GONE );
            m_totexView.setVisibility( View.GONE );
            m_tocolorView.setVisibility( View.GONE );
            m_topensizeView.setVisibility( View.GONE );
            m_tocropView.setVisibility( View.GONE );
            m_tbSizerView.setVisibility( View.GONE );
            m_tbimgView.setVisibility( View.GONE );
        }
        // The view to show is set last, so it stays visible even when it is in the hidden group.
        if ( viewtoshow != null )
            viewtoshow.setVisibility( View.VISIBLE );
    }

}
