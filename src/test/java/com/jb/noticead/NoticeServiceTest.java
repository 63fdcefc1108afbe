/*
 * Runs NoticeService against a local AdServer on the port in NoticeUtils.HOST and drives time
 * through the main looper. idleFor moves the clock so the scheduled fetch runs, and await waits
 * for the network and image work done off the main thread. Each test sets which ad file the server
 * answers with. It then checks the request the service sent, the notification it posts, the
 * statistics string kept through NoticeUtils and the delay of the next pending fetch. A
 * notification click is replayed by handing the contentIntent's saved intent back to the service
 * through startCommand; the started activity, if any, shows where the click led.
 */
package com.jb.noticead;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NoticeServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Robolectric runs this looper paused: scheduled messages run only when idle or idleFor
     * advances the clock.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    /**
     * The delay of the first fetch after a first start, read from resources so the tests follow
     * whatever value is configured.
     */
    private final int firstInterval = context.getResources().getInteger(R.integer.notice_firstInterval);
    private AdServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server per test on the port taken from HOST, so the service's URLs reach it. It
        // answers with ad1.xml until a test sets server.ad.
        server = new AdServer(new File("stubs/data"), URI.create(NoticeUtils.HOST).getPort(), "ad1.xml");
    }

    @After
    public void stopServer() {
        // Frees the port for the next test's server.
        server.stop();
    }

    /** Lets the background tasks end while the main looper delivers what they post. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about ten seconds. Each round runs what has been posted to
        // the main looper, and the final assertion fails the test if the condition never became
        // true.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private ServiceController<NoticeService> start() {
        return Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
    }

    /** Milliseconds from now to the next pending message, -1 when there is none. */
    private long nextFetchIn() {
        Duration next = main.getNextScheduledTaskTime();
        // Robolectric gives Duration.ZERO when nothing is queued. Otherwise the time is on the
        // uptime clock, so subtracting uptimeMillis gives a relative delay, for example 86400000
        // right after a fetch that set a one-day interval.
        return next.isZero() ? -1 : next.toMillis() - SystemClock.uptimeMillis();
    }

    /** Starts the service, lets the first fetch run and waits for the ad's notification. */
    private ServiceController<NoticeService> postAd(String ad) throws InterruptedException {
        // The ad file is set before start(), since the fetch that runs once firstInterval has
        // passed reads it.
        server.ad = ad;
        ServiceController<NoticeService> service = start();
        main.idleFor(Duration.ofMillis(firstInterval));
        await(() -> shadowOf(notifications).size() == 1);
        return service;
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with Robolectric's package manager. Both the store check and the
        // already-installed check in the tests below depend on it.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private Intent click(ServiceController<NoticeService> service, int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        // The saved intent goes back to the service as a new start command, as a tap on the
        // notification would deliver it; startId 2 follows the first start's 1. The result is null
        // when the click started no activity.
        service.withIntent(shadowOf(notification.contentIntent).getSavedIntent()).startCommand(0, 2);
        return shadowOf(context).getNextStartedActivity();
    }

    @Test
    public void firstStartFetchesAfterTheFirstIntervalAndPostsTheAdThatOpensItsUrl() throws Exception {
        ServiceController<NoticeService> service = start();
        // One millisecond short of firstInterval, no request may have reached the server, and the
        // last millisecond must trigger it.
        main.idleFor(Duration.ofMillis(firstInterval - 1));
        assertTrue(server.requests.isEmpty());
        main.idleFor(Duration.ofMillis(1));
        await(() -> shadowOf(notifications).size() == 1);

        // The query's userid must equal what Get_WifiMac returns, so the two must stay in step.
        assertEquals("pid=1&lang=en&userid=" + NoticeUtils.Get_WifiMac(context), server.requests.get(0).getQuery());
        Notification notification = shadowOf(notifications).getNotification(101);
        assertEquals(R.drawable.noticead_nofityicon, notification.icon);
        assertEquals("A new game", notification.tickerText.toString());
        View view = notification.contentView.apply(context, new FrameLayout(context));
        assertEquals("Example Game", ((TextView) view.findViewById(R.id.app_title)).getText().toString());
        assertEquals("Play Example Game today", ((TextView) view.findViewById(R.id.notice_content)).getText().toString());
        // The string reads as ad id, times shown and times clicked, so posting ad 101 counts one
        // show. A one-day interval is also stored and scheduled.
        assertEquals("101,1,0", NoticeUtils.getStatisticesNoticead(context));
        assertEquals(86400000, NoticeUtils.getNextTimeNoticead(context));
        assertEquals(86400000, nextFetchIn());

        // The click opens the ad's URL in a viewer and raises the click count from 0 to 1.
        Intent opened = click(service, 101);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/game", opened.getDataString());
        assertEquals("101,1,1", NoticeUtils.getStatisticesNoticead(context));
    }

    @Test
    public void typeFourLoadsEveryPreviewAndTheIconAndItsClickOpensTheDetailScreen() throws Exception {
        ServiceController<NoticeService> service = postAd("ad4.xml");
        // For this ad type every preview and the icon must be fetched from the server and saved as
        // files in the app's private noticead directory.
        for (String image : Arrays.asList("shot1.png", "shot2.png", "icon.png")) {
            assertTrue(image, server.requests.contains(URI.create("/adsys/" + image)));
            assertTrue(image, new File(context.getDir("noticead", Context.MODE_PRIVATE), image).isFile());
        }

        // The click starts NoticeActivity directly, with the whole ad as a Serializable extra
        // under the key NoticeActivity reads.
        Intent opened = click(service, 104);
        assertEquals(NoticeActivity.class.getName(), opened.getComponent().getClassName());
        NoticeAdData ad = (NoticeAdData) opened.getSerializableExtra(NoticeAdData.class.getSimpleName());
        assertEquals("A small puzzle game.", ad.getAppContent());
        assertEquals("104,1,1", NoticeUtils.getStatisticesNoticead(context));

        server.ad = "ad5.xml"; // a second detail ad beside the first: each click keeps its own ad
        // Advancing a day runs the next fetch. With two notifications showing, notification 104's
        // intent must still deliver ad 104 rather than the newer detail ad.
        main.idleFor(Duration.ofMillis(86400000));
        await(() -> shadowOf(notifications).size() == 2);
        ad = (NoticeAdData) click(service, 104).getSerializableExtra(NoticeAdData.class.getSimpleName());
        assertEquals("104", ad.getId());
    }

    @Test
    public void typeTwoClickOpensTheStoreOnlyWhenTheStoreAppIsInstalled() throws Exception {
        ServiceController<NoticeService> service = postAd("ad2.xml");
        // Without com.android.vending the click starts nothing, yet it is still counted, which is
        // why the click count reaches 2 after the second click below.
        assertNull(click(service, 102));
        install("com.android.vending");

        Intent opened = click(service, 102);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.example.game", opened.getDataString());
        assertEquals("102,1,2", NoticeUtils.getStatisticesNoticead(context));
    }

    @Test
    public void noAdOrAnInstalledAppPostsNothingAndTheNextFetchIsScheduled() throws Exception {
        // With err.xml as the answer no ad is posted, and the next fetch is put back to
        // firstInterval.
        server.ad = "err.xml";
        start();
        main.idleFor(Duration.ofMillis(firstInterval));
        await(() -> nextFetchIn() > 0);
        assertEquals(firstInterval, nextFetchIn());

        // An ad for an app already installed is not posted, yet the next fetch then waits a full
        // day.
        install("com.example.game");
        server.ad = "ad1.xml";
        main.idleFor(Duration.ofMillis(firstInterval));
        await(() -> nextFetchIn() > 0);
        assertEquals(86400000, nextFetchIn());

        server.ad = "err.xml";
        // A failing fetch after that keeps the one-day interval instead of going back to
        // firstInterval. That makes three requests in all and not one notification.
        main.idleFor(Duration.ofMillis(86400000));
        await(() -> nextFetchIn() > 0);
        assertEquals(86400000, nextFetchIn());
        assertEquals(3, server.requests.size());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void laterStartsScheduleFromTheStoredTimes() {
        // A first run stored a second ago leaves firstInterval minus 1000 ms. The 200 ms tolerance
        // covers the clock moving while the service starts.
        NoticeUtils.setFirstNoticead(context, System.currentTimeMillis() - 1000);
        ServiceController<NoticeService> service = start();
        assertEquals(firstInterval - 1000, nextFetchIn(), 200);
        service.destroy();
        service = start(); // a restart keeps the first-run time
        assertEquals(firstInterval - 1000, nextFetchIn(), 200);
        service.destroy();

        // Once a notice time is stored it decides the delay: with the last notice a second ago and
        // a stored next time of 5000 ms, the fetch is due in 5000 - 1000 = 4000 ms.
        NoticeUtils.setTimeNoticead(context, System.currentTimeMillis() - 1000);
        NoticeUtils.setNextTimeNoticead(context, 5000);
        start();
        assertEquals(4000, nextFetchIn(), 200);
    }

    @Test
    public void aCopyThatAnotherPackageRunsStopsThisOne() {
        // Running services are faked through the ActivityManager shadow. The two entries share the
        // class name and differ only in package.
        ActivityManager.RunningServiceInfo own = new ActivityManager.RunningServiceInfo();
        own.service = new ComponentName(context, NoticeService.class);
        ActivityManager.RunningServiceInfo other = new ActivityManager.RunningServiceInfo();
        other.service = new ComponentName("com.other.host", NoticeService.class.getName());
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        shadowOf(activityManager).setServices(Arrays.asList(own));
        ServiceController<NoticeService> service = start();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        // With the same service class also running under com.other.host, the new instance stops
        // itself and schedules no fetch.
        shadowOf(activityManager).setServices(Arrays.asList(own, other));
        assertTrue(shadowOf(start().get()).isStoppedBySelf());
        assertEquals(-1, nextFetchIn());
    }

    @Test
    public void statisticsStartAgainWhenTheHostClearsThem() {
        NoticeService service = start().get();
        // Shows and clicks are counted per ad id.
        service.statisticesShowData("7");
        service.statisticesClickData("7");
        assertEquals("7,1,1", NoticeUtils.getStatisticesNoticead(context));
        // The host clearing the stored string resets the counts of a running service, so the next
        // show starts over at 1.
        NoticeUtils.setStatisticesNoticead(context, "");
        service.statisticesShowData("7");
        assertEquals("7,1,0", NoticeUtils.getStatisticesNoticead(context));
    }

    @Test
    public void bindGivesTheServiceAndDestroyCancelsUnregistersAndDropsThePendingFetch() {
        ServiceController<NoticeService> controller = start();
        NoticeService service = controller.get();
        // onBind returns a LocalBinder whose getService hands out this very instance.
        assertSame(service, ((NoticeService.LocalBinder) service.onBind(new Intent())).getService());
        controller.startCommand(0, 2); // the host starts it again
        // A notification posted from outside the service, which destroy must cancel as well.
        notifications.notify(101, new Notification());

        controller.destroy();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(-1, nextFetchIn());
        // After destroy, clearing the string no longer resets the count held by the instance, so
        // the second show of ad 7 is written as 2.
        service.statisticesShowData("7");
        NoticeUtils.setStatisticesNoticead(context, "");
        service.statisticesShowData("7");
        assertEquals("7,2,0", NoticeUtils.getStatisticesNoticead(context)); // no longer listens
    }
}
