/*
 * Robolectric tests of start-up against a prepared cache. The first test caches two HOT comics,
 * starts MainActivity and checks the tab titles, the FEEDS rows, the cached rows including one
 * with a bad date, the ad banner, and the refresh time a tab shows once it is in view. The second
 * test goes through the settings menu and sets a 7-day retention. It then makes one comic 10 days
 * old with SQL and restarts, expecting only the newer comic to remain.
 */
package com.bravinex.ragereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravinex.ragereader.db.DbAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes straight into the cache without the network, so a list shows exactly what was
     * inserted. Each call opens and closes its own adapter.
     */
    private void cache(String guid, String feed, String date) {
        Article article = new Article();
        article.setGuid(guid);
        article.setFeed(feed);
        article.setTitle("title " + guid);
        article.setDate(date);
        DbAdapter dba = new DbAdapter(context).openToWrite();
        dba.insertComicListing(article);
        dba.close();
    }

    @Test
    public void startShowsTheFourFeedTabsWithTheirCachedComics() {
        cache("t3_a", "HOT", "2026-12-16T08:00:00+0000");
        // This date is not in the parser's form; row 1 below checks how it is shown.
        cache("t3_b", "HOT", "16 Dec 2026");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.getApplication() instanceof Global);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        String[] titles = {"HOT", "NEW", "TOP", "HOTAA"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        }
        DbAdapter dba = new DbAdapter(context).openToWrite();
        for (String feed : titles) {
            // A true result is taken as proof that start-up created a FEEDS row for each tab's
            // feed.
            assertTrue("FEEDS row of " + feed, dba.updateFeedDate(feed, ""));
        }
        // Stamps TOP as refreshed now; the TOP tab shows this as "a few seconds ago" once it comes
        // into view.
        dba.feedUpdated("TOP");
        dba.close();

        View hot = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        ListView list = (ListView) hot.findViewById(android.R.id.list);
        // The cleanup at start keeps both comics, since they were cached only moments earlier.
        assertEquals(2, list.getCount());
        // a date in another form shows no relative text, and the row still shows
        View badDate = list.getAdapter().getView(1, null, list);
        assertEquals("", ((TextView) badDate.findViewById(R.id.comic_date)).getText().toString());
        assertEquals("title t3_b", ((TextView) badDate.findViewById(R.id.comic_title)).getText().toString());
        assertTrue(hot.findViewById(R.id.adView) instanceof AdView);
        assertTrue(hot.findViewById(R.id.adView).isShown());

        // a tab shows its refresh date when it comes into view
        pager.setCurrentItem(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View top = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView();
        assertEquals("a few seconds ago", ((TextView) top.findViewById(R.id.txtRefreshDate)).getText().toString());
    }

    @Test
    public void theRetentionChosenInSettingsIsAppliedAtTheNextStart() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.onOptionsItemSelected(new RoboMenuItem());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ListPreference retain = (ListPreference) settings.findPreference("pref_retain_articles");
        // 30 days is the default.
        assertEquals("30", retain.getValue());
        // ListPreference.setValue saves the value to shared preferences, where cleanUpOldArticles
        // reads it at the next start.
        retain.setValue("7");

        cache("t3_old", "HOT", "2026-12-16T08:00:00+0000");
        cache("t3_recent", "HOT", "2026-12-16T08:00:00+0000");
        SQLiteDatabase db = context.openOrCreateDatabase("ragereader", 0, null);
        // Moves t3_old 10 days back, past the 7-day retention, while t3_recent keeps the time it
        // was inserted.
        db.execSQL("UPDATE comiclist SET datefound = datetime('now', '-10 days') WHERE guid = ?", new Object[]{"t3_old"});
        db.close();

        // A second start runs the cleanup again, now with the new retention.
        Robolectric.setupActivity(MainActivity.class);
        DbAdapter dba = new DbAdapter(context).openToRead();
        assertEquals(1, dba.getComicList("HOT").size());
        assertEquals("t3_recent", dba.getComicList("HOT").get(0).getGuid());
        dba.close();
    }
}
