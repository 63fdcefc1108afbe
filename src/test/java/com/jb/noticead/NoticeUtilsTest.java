/*
 * Checks NoticeUtils helpers directly under Robolectric: the user id it derives and stores, the
 * check for whether a notice is due, image download with its file cache, and the Chinese number
 * and date formats. The cache test starts its own AdServer, since getBitmap fetches over HTTP from
 * HOST.
 */
package com.jb.noticead;

import static org.junit.Assert.*;

import adserver.AdServer;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import java.io.File;
import java.net.URI;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class NoticeUtilsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void userIdIsKeptAndTakesTheAndroidIdOnceTheHostSetsAUid() {
        // With nothing stored, a random id is made and kept, so a second call returns the same
        // one.
        String random = NoticeUtils.Get_WifiMac(context);
        assertFalse(random.isEmpty());
        assertEquals(random, NoticeUtils.Get_WifiMac(context));

        // Clearing the stored id and setting a host UID switches the source to ANDROID_ID.
        NoticeUtils.SetAndroidRandom(context, "");
        NoticeUtils.SetUID(context, "host-uid");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", NoticeUtils.Get_WifiMac(context));

        // This particular ANDROID_ID value is not taken as the id, so a different one comes back.
        NoticeUtils.SetAndroidRandom(context, "");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertNotEquals("9774d56d682e549c", NoticeUtils.Get_WifiMac(context));
    }

    @Test
    public void noticeTimeIsDueAfterTheSavedDaysEnd() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // Time.setToNow reads Robolectric's clock
        assertTrue(NoticeUtils.compareNoticTime(context));
        // The check is due when no time is saved and when the saved time is two days past, and not
        // while the saved time lies a day ahead.
        NoticeUtils.setTimeNoticead(context, System.currentTimeMillis() - 2 * 86400000L);
        assertTrue(NoticeUtils.compareNoticTime(context));
        NoticeUtils.setTimeNoticead(context, System.currentTimeMillis() + 86400000L);
        assertFalse(NoticeUtils.compareNoticTime(context));
    }

    @Test
    public void bitmapsAreCachedUnderTheNoticeadDir() throws Exception {
        AdServer server = new AdServer(new File("stubs/data"), URI.create(NoticeUtils.HOST).getPort(), "ad1.xml");
        try {
            // The icon is fetched and decoded, while the 404 for none.png gives null rather than
            // an exception.
            assertNotNull(NoticeUtils.getBitmap(context, NoticeUtils.HOST + "icon.png"));
            assertNull(NoticeUtils.getBitmap(context, NoticeUtils.HOST + "none.png"));
        } finally {
            server.stop();
        }
        // With the server stopped, the icon still loads from the file saved under the noticead
        // dir. Only two requests ever reached the server, one per name.
        assertTrue(new File(context.getDir("noticead", Context.MODE_PRIVATE), "icon.png").isFile());
        assertNotNull(NoticeUtils.getBitmap(context, NoticeUtils.HOST + "icon.png"));
        assertEquals(2, server.requests.size());
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseFormats() {
        // The zh qualifier sets the locale the helpers read. 2,500,000 shows as 2 million, written
        // 200万 with the Chinese download word, and the date keeps only its yyyy-MM-dd part.
        assertEquals("zh", NoticeUtils.getLang());
        assertEquals("200万+下载", NoticeUtils.formatNumber("2500000"));
        assertEquals("2026-11-20", NoticeUtils.formatDate("2026-11-20 10:30:00").toString());
    }
}
