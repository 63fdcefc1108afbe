/*
 * Drives NoticeActivity under Robolectric with a NoticeAdData carried in its start intent, and
 * checks what each view shows. open() gives every ad an icon URL and appends it to the preview
 * list, so the screen sees the data in the form the service passes it on. It then builds the
 * activity through its lifecycle. One test checks a fully filled ad and its download button; the
 * other checks an ad with missing or unparsable fields and the defaults they fall back to.
 */
package com.jb.noticead;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {

    /**
     * The ad travels as a Serializable extra keyed by the class's simple name, the same key the
     * service test reads back from a notification's intent. setup() takes the activity through
     * create, start and resume, so the views are filled before get() returns it.
     */
    private static NoticeActivity open(NoticeAdData ad) {
        ad.setAppIcon(NoticeUtils.HOST + "icon.png");
        ad.getAppPreview().add(ad.getAppIcon()); // as the service hands it on
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoticeActivity.class)
                .putExtra(NoticeAdData.class.getSimpleName(), ad);
        return Robolectric.buildActivity(NoticeActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAdAndItsDownloadButtonOpensTheUrl() {
        NoticeAdData ad = new NoticeAdData();
        ad.setAppTitle("Example Game");
        ad.setGrade("3.5");
        ad.setUpdateTime("2026-11-20 10:30:00");
        ad.setNumber("2500000");
        ad.setSize("2048000");
        ad.setAppContent("A small puzzle game.");
        ad.setPushUrl("https://example.com/game.apk");
        // HOST followed by pipe-separated file names. Only these two screenshots are expected as
        // preview views below; the icon that open() appends to the list is not shown there.
        ad.addAppPreviewUrls(NoticeUtils.HOST + "|shot1.png|shot2.png");
        NoticeActivity activity = open(ad);

        assertEquals("Example Game", text(activity, R.id.app_title));
        assertEquals(3.5f, ((RatingBar) activity.findViewById(R.id.ratingBar)).getRating(), 0);
        // Only the date part of the update time is kept, in MMM,dd,yyyy form, so 2026-11-20
        // 10:30:00 becomes Nov,20,2026.
        assertEquals("Nov,20,2026", text(activity, R.id.date_text));
        // 2,500,000 is expected as the whole millions below it, 2million+.
        assertEquals("2million+downloads", text(activity, R.id.app_number));
        // 2,048,000 over 1,000,000 is 2.048, which is expected rounded to two places as 2.05 MB.
        assertEquals("2.05 MB", text(activity, R.id.app_size));
        assertEquals("A small puzzle game.", text(activity, R.id.game_content));
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.AppPreview_container)).getChildCount());

        // The click must start a plain VIEW intent on pushUrl; getNextStartedActivity reads it
        // from Robolectric's record of started activities without launching anything.
        activity.findViewById(R.id.downloadBtn).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/game.apk", opened.getDataString());
    }

    @Test
    public void missingOrBadDetailsShowDefaults() {
        NoticeAdData ad = new NoticeAdData();
        // No title, grade, size or preview list is set, and the date and count are present but
        // unusable.
        ad.setUpdateTime("yesterday");
        ad.setNumber("12345");
        NoticeActivity activity = open(ad);

        // A missing grade gives four stars and an unparsable date gives today's date in the same
        // pattern. A count of 12,345 shows the fixed 100,000+ rather than a scaled figure, and a
        // missing size shows 1M.
        assertEquals(4f, ((RatingBar) activity.findViewById(R.id.ratingBar)).getRating(), 0);
        assertEquals(DateFormat.format("MMM,dd,yyyy", new Date()).toString(), text(activity, R.id.date_text));
        assertEquals("100,000+downloads", text(activity, R.id.app_number));
        assertEquals("1M", text(activity, R.id.app_size));
        // The preview list holds only the icon that open() appended, which is not shown as a
        // preview, so the container stays empty.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.AppPreview_container)).getChildCount());
    }
}
