/*
 * Shows a detail screen for one ad, whose NoticeAdData arrives as a serialized intent extra keyed
 * by that class's simple name. onCreate binds the layout's views and fills the title, rating,
 * date, download count, size and description through the NoticeUtils formatters. It then starts
 * NoticeUtils.LoadIconTask loads for the icon and for each preview image, and each image is set on
 * its view when its load finishes. The noticeAdData field is set once in onCreate and read later
 * by loadAppPreview and by the download button, which opens the push URL with ACTION_VIEW.
 */
package com.jb.noticead;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

public class NoticeActivity extends Activity
{
    public static final int APP_PREVIEW_WIDTH = 225;
    public static final int APP_PREVIEW_HEIGHT = 125;

    private ImageView                            appIcon;
    private TextView                             appTitle;
    private ImageButton                          downloadBtn;
    private RatingBar                            ratingBar;
    private TextView                             dateText;
    private TextView                             appNumber;
    private TextView                             appSize;
    private TextView                             gameContent;
    private LinearLayout                         appPreviewContainer;
    /**
     * Display scale factor, used to turn dp margins into pixels in loadAppPreview.
     */
    private float                                density;
    private NoticeAdData noticeAdData;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature( android.view.Window.FEATURE_NO_TITLE );
        setContentView( R.layout.noticead_detail_layout );
        appIcon = (ImageView)findViewById( R.id.app_icon );
        appTitle = (TextView)findViewById( R.id.app_title );
        downloadBtn = (ImageButton)findViewById( R.id.downloadBtn );
        ratingBar = (RatingBar)findViewById( R.id.ratingBar );
        dateText = (TextView)findViewById( R.id.date_text );
        appNumber = (TextView)findViewById( R.id.app_number );
        appSize = (TextView)findViewById( R.id.app_size );
        gameContent = (TextView)findViewById( R.id.game_content );
        appPreviewContainer = (LinearLayout)findViewById( R.id.AppPreview_container );
        density = getResources().getDisplayMetrics().density;

        Intent intent = getIntent();
        if ( intent != null )
        {
            // The key matches the one NoticeService uses when it builds the ACITON_START_ACTIVITY
            // intent.
            noticeAdData = (NoticeAdData)intent.getSerializableExtra( NoticeAdData.class.getSimpleName() );
            appTitle.setText( noticeAdData.getAppTitle() );
            ratingBar.setRating( NoticeUtils.formatGrade( noticeAdData.getGrade() ) );
            dateText.setText( NoticeUtils.formatDate( noticeAdData.getUpdateTime() ) );
            appNumber.setText( NoticeUtils.formatNumber( noticeAdData.getNumber() ) );
            appSize.setText( NoticeUtils.formatFileSize( this, noticeAdData.getSize() ) );
            gameContent.setText( noticeAdData.getAppContent() );
            // The icon loads asynchronously, and a null bitmap leaves whatever image the layout
            // defines in place.
            new NoticeUtils.LoadIconTask( this ) {
                @Override
                protected void onPostExecute( Bitmap result )
                {
                    super.onPostExecute( result );
                    if ( result != null )
                    {
                        appIcon.setImageBitmap( result );
                    }
                }
            }.execute( noticeAdData.getAppIcon() );
            loadAppPreview();

        }
        // The listener reads noticeAdData when it is clicked, so it uses the object assigned
        // above.
        downloadBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                Intent intent = new Intent( Intent.ACTION_VIEW );
                intent.setData( Uri.parse( noticeAdData.getPushUrl() ) );
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                startActivity( intent );
            }
        } );
    }

    /**
     * Rebuilds the horizontal strip of preview images from noticeAdData, adding one ImageView per
     * URL right away and filling each one when its own load completes, in any order.
     */
    public void loadAppPreview()
    {
        // Clearing first means a repeated call does not leave duplicate images.
        appPreviewContainer.removeAllViews();
        final List<String> appPreview = noticeAdData.getAppPreview();
        // For push type 4 the service appends the icon URL to this list so that it is downloaded
        // along with the previews, and removing it here keeps the icon out of the strip. This
        // edits the list held by noticeAdData. Example: [p1, p2, icon] becomes [p1, p2], which
        // gives two ImageViews.
        if ( appPreview.contains( noticeAdData.getAppIcon() ) )
        {
            appPreview.remove( noticeAdData.getAppIcon() );
        }
        for ( int i = 0, size = appPreview.size(); i < size; i++ )
        {
            final ImageView imageView = new ImageView( NoticeActivity.this );
            // View ids are the loop index, 0 to size-1.
            imageView.setId( i );
            imageView.setScaleType( ImageView.ScaleType.FIT_XY );
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT );
            // The left margin is 10 dp, so at density 1.5 it is 15 px.
            params.setMargins( (int)( 10 * density ), 0, 0, 0 );
            imageView.setLayoutParams( params );
            // imageView is final and local to each iteration, so each task's callback fills its
            // own view.
            new NoticeUtils.LoadIconTask( this ) {
                @Override
                protected void onPostExecute( Bitmap result )
                {
                    if ( result != null )
                    {
                        imageView.setImageBitmap( result );
                    }

                }
            }.execute( appPreview.get( i ) );
            appPreviewContainer.addView( imageView );
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

}
