/*
 * Background service that periodically fetches an ad notice, posts it as a notification and
 * handles the notification's tap. onStartCommand schedules MSG_GET_NOTICE_DATA on ServiceHandler
 * from stored first-run, last-fetch and next-interval times. The handler runs getNoticeData, whose
 * AdDataTask replies with MSG_RECEIVE_NOTIFIAD_DATA; that reply schedules the next fetch and
 * decides whether to show a notification. showNotificaiton points the PendingIntent back at this
 * service with one of the ACITON_ actions, so a tap re-enters onStartCommand, which counts the
 * click and opens a URL, the store or NoticeActivity. Show and click counts live in
 * statisticsHashMap and are written to preferences as a string after every change.
 */
package com.jb.noticead;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NoticeService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * These actions mark intents from notification taps. They are set in showNotificaiton and
     * matched in onStartCommand.
     */
    public static final String ACITON_START_MARKET   = "com.action.start_market";
    public static final String ACITON_START_URL      = "com.action.start_url";
    public static final String ACITON_START_ACTIVITY = "com.action.start_activity";

    public static final int    MSG_GET_NOTICE_DATA     = 1;
    private NotificationManager  mNotificationManager;
    private ServiceHandler       mServiceHandler;
    private SharedPreferences    sharedPreferences;
    /**
     * Per-ad-id show and click counters, mirrored to preferences by createStatisticesStr and reset
     * in onSharedPreferenceChanged and onDestroy.
     */
    HashMap<String, NoticeData>  statisticsHashMap = new HashMap<String, NoticeData>();
    private Looper               mServiceLooper    = null;
    private NoticeAdData         mNoticeAdData     = null;
    /**
     * Delay in milliseconds before the first fetch, read from an integer resource on the first
     * start command.
     */
    private int                  mFirstInterval    = 0;
    /**
     * onStartCommand runs for every startService call and every notification tap, so this flag
     * lets scheduling happen only once per service instance.
     */
    private boolean              isStart           = false;
    /**
     * Read from a string resource and added to the fetch URL in getNoticeData.
     */
    String productId = "";

    private final IBinder mBinder = new LocalBinder();

    /**
     * For in-process binding: getService hands the bound client this same service object.
     */
    public class LocalBinder extends Binder
    {
        NoticeService getService()
        {
            return NoticeService.this;
        }
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return mBinder;
    }

    @Override
    public void onCreate()
    {
        mNotificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
        sharedPreferences  = PreferenceManager.getDefaultSharedPreferences( this );
        // Registered so that an empty statistics value written elsewhere resets the in-memory
        // counts; onDestroy unregisters it.
        sharedPreferences.registerOnSharedPreferenceChangeListener( this );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Scheduling runs only on the first command of this instance, and only when checkIsStart
        // finds no other package running this service class.
        if ( !checkIsStart() && !isStart )
        {
            isStart = true;
            mFirstInterval = getResources().getInteger( NoticeUtils.getResourceId( this, "notice_firstInterval", "integer" ) );
            productId = getResources().getString( NoticeUtils.getResourceId( this, "noticead_productId", "string" ) );
            mServiceHandler = new ServiceHandler();
            long lastFetchTime = NoticeUtils.getTimeNoticead( this );
            long nextInterval = NoticeUtils.getNextTimeNoticead( this );
            if ( nextInterval == 0 ) // no next interval stored yet: schedule from the first-run time
            {
                long firstTime = NoticeUtils.getFirstNoticead( this );
                if ( firstTime == 0 )
                {
                    mServiceHandler.sendEmptyMessageDelayed( MSG_GET_NOTICE_DATA, mFirstInterval );
                    NoticeUtils.setFirstNoticead( this, System.currentTimeMillis() );
                }
                else
                {
                    if ( ( System.currentTimeMillis() ) >= firstTime + mFirstInterval )
                    {
                        mServiceHandler.sendEmptyMessage( NoticeService.MSG_GET_NOTICE_DATA );
                    }
                    else
                    {
                        long delay = firstTime + mFirstInterval - System.currentTimeMillis();
                        mServiceHandler.sendEmptyMessageDelayed( NoticeService.MSG_GET_NOTICE_DATA, delay );
                    }
                }
            }
            else
            {
                // Example: last fetch at T, nextInterval 3600000, now T+600000, so the delay is
                // 3000000 ms. If T+3600000 has already passed, the fetch runs at once.
                if ( ( System.currentTimeMillis() ) >= lastFetchTime + nextInterval )
                {
                    mServiceHandler.sendEmptyMessage( NoticeService.MSG_GET_NOTICE_DATA );
                }
                else
                {
                    long delay = lastFetchTime + nextInterval - System.currentTimeMillis();
                    mServiceHandler.sendEmptyMessageDelayed( NoticeService.MSG_GET_NOTICE_DATA, delay );
                }
            }
        }

        // After a START_STICKY restart the intent can be null, so only non-null intents are routed
        // as notification taps.
        if ( intent != null )
        {
            if ( intent.getAction() != null && intent.getAction().equals( ACITON_START_MARKET ) )
            {
                Log.i( "onStartCommand", intent.getData().toString() );

                NoticeAdData noticeAdData = (NoticeAdData)intent.getSerializableExtra( NoticeAdData.class
                        .getSimpleName() );
                if ( noticeAdData != null )
                {
                    statisticesClickData(noticeAdData.getId());
                }
                // A non-null result is taken to mean the store package is installed. Only then is
                // the link opened, through that returned context; otherwise the click is still
                // counted but nothing opens.
                Context context = NoticeUtils.isInstallOuterPackage( this, "com.android.vending" );
                if ( context != null )
                {
                    Intent openIntent = new Intent( Intent.ACTION_VIEW, intent.getData() );
                    openIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    context.startActivity( openIntent );
                }

            }
            else if ( intent.getAction() != null && intent.getAction().equals( ACITON_START_URL ) )
            {
                NoticeAdData noticeAdData = (NoticeAdData)intent.getSerializableExtra( NoticeAdData.class
                        .getSimpleName() );
                if ( noticeAdData != null )
                {
                    statisticesClickData(noticeAdData.getId());
                }
                // The URL opens whether or not the ad extra was present, since only the click
                // count depends on it.
                Intent openIntent = new Intent( Intent.ACTION_VIEW, intent.getData() );
                openIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                startActivity( openIntent );
            }
            else if ( intent.getAction() != null && intent.getAction().equals( ACITON_START_ACTIVITY ) )
            {
                NoticeAdData noticeAdData = (NoticeAdData)intent.getSerializableExtra( NoticeAdData.class
                        .getSimpleName() );
                if ( noticeAdData != null )
                {
                    statisticesClickData(noticeAdData.getId());
                }
                // NoticeActivity reads the ad under the same simple-name key.
                Intent openIntent = new Intent( this, NoticeActivity.class );
                openIntent.putExtra( NoticeAdData.class.getSimpleName(), noticeAdData );
                openIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                startActivity( openIntent );
            }
        }

        // START_STICKY has the system recreate the service after it is killed. isStart starts
        // false in the new instance, so it reschedules from the stored times.
        return START_STICKY;
    }

    /**
     * Scans up to 255 running services. If one with this class name belongs to another package,
     * this instance stops itself and returns true, so only one host app runs the fetch cycle.
     * Entries from this package, including itself, are ignored.
     */
    public boolean checkIsStart()
    {
        ActivityManager activityManager = (ActivityManager)getSystemService( Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices( 255 );
        for ( int i = 0, size = runningServices.size(); i < size; i++ )
        {
            ComponentName cn = runningServices.get( i ).service;
            String packageName = cn.getPackageName();
            String className = cn.getClassName();
            // another package already runs this service: stop ours
            if ( !packageName.equals( this.getPackageName() ) )
            {
                if ( className.equals( NoticeService.class.getName() ) )
                {
                    Log.i( "NoticeService", "stopSelf()" );
                    stopSelf();
                    return true;
                }
            }

        }
        return false;
    }

    @Override
    public void onDestroy()
    {
        Log.i( "NoticeService", "onDestroy()" );
        isStart = false;
        if ( mNotificationManager != null )
        {
            // Removes every notification this service has posted.
            mNotificationManager.cancelAll();
        }
        if ( sharedPreferences != null )
        {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener( this );
        }
        // Drops a pending fetch so that the handler does not run it after the service is gone.
        if ( mServiceHandler != null && mServiceHandler.hasMessages( MSG_GET_NOTICE_DATA ) )
        {
            mServiceHandler.removeMessages( MSG_GET_NOTICE_DATA );
        }
        statisticsHashMap.clear();
        super.onDestroy();
    }

    /**
     * The no-argument constructor binds to the creating thread's looper. It is created in
     * onStartCommand on the main thread, so every message here runs on the main thread.
     */
    private class ServiceHandler extends Handler
    {

        public ServiceHandler()
        {
            super();
        }

        public ServiceHandler( Looper looper )
        {
            super( looper );
        }

        @Override
        public void handleMessage( Message msg )
        {
            switch ( msg.what )
            {
            case MSG_GET_NOTICE_DATA:
                Log.i( "NoticeService", "MSG_GET_NOTICE_DATA" );
                 getNoticeData();
                 // The time is saved right after the request starts, not when its reply arrives.
                 NoticeUtils.saveCurentTime(NoticeService.this);
                break;
            // A non-null obj is the parsed ad, and a null obj takes the retry branch below.
            case NoticeUtils.MSG_RECEIVE_NOTIFIAD_DATA:
                mNoticeAdData = (NoticeAdData)msg.obj;
                if ( mNoticeAdData != null )
                {
                    // Persisted so that a restarted service schedules from this value, and also
                    // used now to schedule the next fetch. The early return below therefore does
                    // not stop the cycle.
                    NoticeUtils.setNextTimeNoticead(NoticeService.this, mNoticeAdData.getNextTime());
                    mServiceHandler.sendEmptyMessageDelayed( MSG_GET_NOTICE_DATA, mNoticeAdData.getNextTime() );
                    Log.i("nexttime",mNoticeAdData.getNextTime()+"");
                    String packageName = mNoticeAdData.getPackageName();
                    if ( mNoticeAdData.isInstallRemovePlugin() )
                    {
                        NoticeUtils.addRemoveAdWithLocal( NoticeService.this );
                    }
                    // On the one hard-coded host package, a local remove-ad flag or an installed
                    // remove-ad plugin suppresses the notification. On any host, an already
                    // installed advertised package suppresses it.
                    boolean canShowNotification = true;
                    if ( NoticeService.this.getPackageName().equals( "com.jb.gokeyboard" ) )
                    {
                        if ( NoticeUtils.checkRemoveAdWithLocal( NoticeService.this )
                                || NoticeUtils.isInstallOuterPackage( NoticeService.this, NoticeUtils.REMOVEAD_PLUGIN_PACKAGENAME ) != null )
                        {
                            canShowNotification = false;
                        }
                    }
                    if ( packageName != null )
                    {
                        if ( NoticeUtils.isInstallOuterPackage( NoticeService.this, packageName ) != null )
                        {
                            canShowNotification = false;
                        }
                    }
                    if ( !canShowNotification )
                    {
                        return; // donot show notification
                    }
                    if ( mNoticeAdData.getPushType() != null )
                    {
                        // The push type must be a decimal integer string. Types 1 to 3 need only
                        // the icon, type 4 needs the previews as well, and any other type shows
                        // nothing.
                        final int push_type = Integer.parseInt( mNoticeAdData.getPushType() );
                        switch ( push_type )
                        {
                        case 1: // open url
                        case 2: // open google play
                        case 3: // open url
                            // The notification is posted only if the icon bitmap loads; a null
                            // result skips it.
                            new NoticeUtils.LoadIconTask( NoticeService.this ) {
                                @Override
                                protected void onPostExecute( Bitmap result )
                                {
                                    super.onPostExecute( result );
                                    if ( result != null )
                                    {
                                        showNotificaiton( push_type, result );
                                    }
                                }
                            }.execute( mNoticeAdData.getAppIcon() );
                            break;
                        case 4: // open NoticeActivity
                            // The icon URL is appended so that one LoadPreviewTask downloads it
                            // with the previews, and NoticeActivity strips it back out. The array
                            // is sized after the append, so two previews give three URLs.
                            mNoticeAdData.getAppPreview().add( mNoticeAdData.getAppIcon() );
                            String[] bitmapUrls = new String[mNoticeAdData.getAppPreviewSize()];
                            mNoticeAdData.getAppPreview().toArray( bitmapUrls );
                            new NoticeUtils.LoadPreviewTask( NoticeService.this ) {
                                @Override
                                protected void onPostExecute( Boolean result )
                                {
                                    if ( result )
                                    {
                                        // Once the task reports success, the icon is fetched again
                                        // by URL through NoticeUtils.getBitmap rather than taken
                                        // from the task's result.
                                        Bitmap appIcon = NoticeUtils.getBitmap( NoticeService.this,
                                                mNoticeAdData.getAppIcon() );
                                        showNotificaiton( push_type, appIcon );
                                    }
                                }
                            }.execute( bitmapUrls );
                            break;
                        default:
                            break;
                        }
                    }
                }
                else
                {
                    // No data arrived, so the stored interval is used for a retry; with no
                    // interval stored, the first interval is used.
                    long nextInterval = NoticeUtils.getNextTimeNoticead( NoticeService.this );
                    if ( nextInterval != 0 ) // retry after the stored next interval
                    {
                        mServiceHandler.sendEmptyMessageDelayed( MSG_GET_NOTICE_DATA, nextInterval );
                    }
                    else
                    // no stored interval: retry after the first interval
                    {
                        mServiceHandler.sendEmptyMessageDelayed( MSG_GET_NOTICE_DATA, mFirstInterval );
                        // Resetting the first-run time makes a restarted service wait the full
                        // mFirstInterval again.
                        NoticeUtils.setFirstNoticead( NoticeService.this, System.currentTimeMillis() );
                    }
                }
                break;
            default:
                break;
            }
        }

    }

   

    /**
     * Builds the fetch URL and starts AdDataTask, which answers through mServiceHandler. On the
     * hard-coded host with the local remove-ad flag set, it returns without fetching, so no reply
     * comes and no further fetch is scheduled by this cycle.
     */
    public void getNoticeData()
    {
        String url = "";
        if ( getPackageName().equals( "com.jb.gokeyboard" ) )
        {
            if ( NoticeUtils.checkRemoveAdWithLocal( this ) )
            {
                return;
            }
            Context plugin_context = NoticeUtils.isInstallOuterPackage( this, NoticeUtils.REMOVEAD_PLUGIN_PACKAGENAME );
            if ( plugin_context != null )
            {
                // The extra true argument is passed only when the remove-ad plugin package is
                // installed.
                url = NoticeUtils.addParams( this, NoticeUtils.URL_PUSH_NOTIFY, productId, NoticeUtils.getLang(), true );
            }
            else
            {
                url = NoticeUtils.addParams( this, NoticeUtils.URL_PUSH_NOTIFY, productId, NoticeUtils.getLang() );
            }

        }
        else
        {
            url = NoticeUtils.addParams( this, NoticeUtils.URL_PUSH_NOTIFY, productId, NoticeUtils.getLang() );
        }
        NoticeUtils.AdDataTask adDataTask = new NoticeUtils.AdDataTask( this, mServiceHandler );
        adDataTask.execute( url );
    }

    public void showNotificaiton( int push_type, Bitmap appIcon )
    {
        Log.i( "showNotificaiton()", push_type + "" );
        NoticeAdData noticeAdData = mNoticeAdData;
        PendingIntent pIntent = null;
        // The ad id must be numeric. Reusing it as the notification id means a later notice with
        // the same id replaces the earlier one. Reusing it as the request code, together with
        // FLAG_UPDATE_CURRENT, makes the earlier PendingIntent take the new extras.
        int notifyId = Integer.parseInt( noticeAdData.getId() ); // the notification's id, and its intent's request code
        switch ( push_type )
        {
        case 1:
        case 3:
            Intent intent = new Intent( this, NoticeService.class );
            intent.setData( Uri.parse( noticeAdData.getPushUrl() ) );
            intent.setAction( NoticeService.ACITON_START_URL ); // open the push url
            intent.putExtra( NoticeAdData.class.getSimpleName(), noticeAdData );
            pIntent = PendingIntent.getService( this, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT );
            break;
        case 2: // open google play
            Intent intent2 = new Intent( this, NoticeService.class );
            intent2.putExtra( NoticeAdData.class.getSimpleName(), noticeAdData );
            intent2.setAction( NoticeService.ACITON_START_MARKET );
            intent2.setData( Uri.parse( noticeAdData.getPushUrl() ) );
            pIntent = PendingIntent.getService( this, notifyId, intent2, PendingIntent.FLAG_UPDATE_CURRENT );
            break;
        case 4:// open NoticeActivity
            Intent intent4 = new Intent( this, NoticeService.class );
            intent4.putExtra( NoticeAdData.class.getSimpleName(), noticeAdData );
            intent4.setAction( NoticeService.ACITON_START_ACTIVITY );
            pIntent = PendingIntent.getService( this, notifyId, intent4, PendingIntent.FLAG_UPDATE_CURRENT );
            break;
        // For any other type pIntent stays null, so the notification has no tap action.
        default:
            break;
        }

        Notification notification = new Notification( R.drawable.noticead_nofityicon, noticeAdData.getNotifyTitle(),
                System.currentTimeMillis() );
        // Custom RemoteViews layout. setBitmap invokes setImageBitmap on app_icon inside the
        // notification's process.
        notification.contentView = new RemoteViews( this.getPackageName(), R.layout.noticead_layout );
        notification.contentView.setBitmap( R.id.app_icon, "setImageBitmap", appIcon );
        notification.contentView.setTextViewText( R.id.app_title, noticeAdData.getAppTitle() );
        notification.contentView.setTextViewText( R.id.notice_content, noticeAdData.getNotifyContent() );
        Time time = new Time();
        time.setToNow();
        // Shows the clock time only, in 24-hour form.
        String datetime = DateUtils.formatDateTime( this, time.toMillis( true ),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_CAP_AMPM );
        notification.contentView.setTextViewText( R.id.notice_time, datetime );
        notification.contentIntent = pIntent;
        // FLAG_AUTO_CANCEL removes the notification when it is tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        String id = noticeAdData.getId();
        mNotificationManager.notify( notifyId, notification );
        // The show is counted only after notify has been called.
        statisticesShowData( id );
    }

    /**
     * Per-ad counters. Both start at zero when the entry is created.
     */
    private static class NoticeData
    {
        int showNumber;
        int clickNumber;
    }

    /**
     * A new id starts at 0 and is incremented at once, so the first show of an ad stores 1 show
     * and 0 clicks.
     */
    public void statisticesShowData( String id )
    {
        if ( statisticsHashMap.containsKey( id ) )
        {
            NoticeData noticeData = statisticsHashMap.get( id );
            noticeData.showNumber++;
        }
        else
        {
            NoticeData noticeData = new NoticeData();
            noticeData.showNumber++;
            statisticsHashMap.put( id, noticeData );
        }
        createStatisticesStr();
    }

    /**
     * Same pattern as the show counter. A click on an ad never counted before creates an entry
     * with 0 shows and 1 click.
     */
    public void statisticesClickData( String id )
    {
        if ( statisticsHashMap.containsKey( id ) )
        {
            NoticeData noticeData = statisticsHashMap.get( id );
            noticeData.clickNumber++;
        }
        else
        {
            NoticeData noticeData = new NoticeData();
            noticeData.clickNumber++;
            statisticsHashMap.put( id, noticeData );
        }
        createStatisticesStr();
    }

    // format: id,shows,clicks|id,shows,clicks...
    public void createStatisticesStr()
    {
        // Example: {"7": 2 shows and 1 click, "9": 1 show and 0 clicks} gives "7,2,1|9,1,0", with
        // entries in HashMap iteration order, which is unspecified. The separator goes only
        // between entries, and an empty map writes "".
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<String> itr = statisticsHashMap.keySet().iterator();
        while ( itr.hasNext() )
        {
            String key = itr.next();
            NoticeData noticeData = statisticsHashMap.get( key );
            stringBuilder.append( key ).append( "," ).append( noticeData.showNumber ).append( "," )
                    .append( noticeData.clickNumber );
            if ( itr.hasNext() )
            {
                stringBuilder.append( "|" );
            }
        }
        NoticeUtils.setStatisticesNoticead( this, stringBuilder.toString() );
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences,
            String key )
    {
        // Only an empty stored value resets the counters. Writes from createStatisticesStr are
        // non-empty unless the map is already empty, so they never wipe counts.
        if ( key.equals( NoticeUtils.KEY_STATISTICES_NOTICEAD ) )
        {
            String statistices = NoticeUtils.getStatisticesNoticead( this );
            if ( statistices.equals( "" ) )
            {
                statisticsHashMap.clear();
            }
        }
    }

}
