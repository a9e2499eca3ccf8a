/*
 * Tests DbAdapter against the SQLite database named "ragereader" under Robolectric. Each test gets
 * a freshly opened writable adapter, with cleanup_spot called on it, and closes it afterwards. The
 * store helper inserts Articles whose fields are all built from the guid. The tests then read the
 * rows back through the adapter. Between them they cover lookup by guid and feed, the order of
 * each feed, read flags and comment counts, deletion, age-based cleanup, feed refresh stamps, and
 * opening a database left at an older version.
 */
package com.bravinex.ragereader.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.bravinex.ragereader.Article;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DbAdapter dba;

    @Before
    public void open() {
        dba = new DbAdapter(context).openToWrite();
        dba.cleanup_spot();
    }

    @After
    public void close() {
        dba.close();
    }

    /**
     * Fills every column from the guid so rows can be told apart, with the comment count fixed at
     * "3". The assertion needs a positive id from insertComicListing, so a failed insert stops the
     * test at this line.
     */
    private Article store(String guid, String feed, String rank, String date) {
        Article article = new Article();
        article.setGuid(guid);
        article.setFeed(feed);
        article.setRank(rank);
        article.setDate(date);
        article.setTitle("title " + guid);
        article.setAuthor("author " + guid);
        article.setImage("http://i.imgur.com/" + guid + ".png");
        article.setImagethumb("http://i.imgur.com/" + guid + "b.png");
        article.setCommentsURL("http://www.reddit.com//r/x/comments/" + guid + "/.json");
        article.setNum_comments("3");
        assertTrue(dba.insertComicListing(article) > 0);
        return article;
    }

    /**
     * Keeps list order, so the assertions below check ordering as well as membership.
     */
    private static List<String> guids(List<Article> articles) {
        List<String> guids = new ArrayList<String>();
        for (Article article : articles) {
            guids.add(article.getGuid());
        }
        return guids;
    }

    @Test
    public void storesAndGetsAComicOfAFeed() {
        Article stored = store("t3_a", "HOT", "12", "2026-12-16T10:00:00+0000");
        Article got = dba.getComic("t3_a", "HOT");
        assertEquals(stored.getTitle(), got.getTitle());
        assertEquals(stored.getAuthor(), got.getAuthor());
        assertEquals(stored.getDate(), got.getDate());
        assertEquals(stored.getImage(), got.getImage());
        assertEquals(stored.getImagethumb(), got.getImagethumb());
        assertEquals(stored.getCommentsURL(), got.getCommentsURL());
        assertEquals("3", got.getNum_comments());
        assertFalse(got.isRead());
        // A row is found only by guid and feed together: the same guid under another feed gives
        // null.
        assertNull(dba.getComic("t3_a", "NEW"));
        assertNull(dba.getComic("t3_missing", "HOT"));
    }

    @Test
    public void listsEachFeedInItsOrder() {
        store("t3_h1", "HOT", "5", "2026-12-16T08:00:00+0000");
        store("t3_h2", "HOT", "90", "2026-12-16T09:00:00+0000");
        store("t3_t1", "TOP", "9", "2026-12-16T08:00:00+0000");
        store("t3_t2", "TOP", "120", "2026-12-16T09:00:00+0000");
        store("t3_t3", "TOP", "30", "2026-12-16T07:00:00+0000");
        store("t3_n1", "NEW", "1", "2026-12-16T08:00:00+0000");
        store("t3_n2", "NEW", "1", "2026-12-16T10:00:00+0000");
        // HOT comes back as h1 then h2, which is rank 5 before 90 and also 08:00 before 09:00.
        assertEquals(List.of("t3_h1", "t3_h2"), guids(dba.getComicList("HOT")));
        // TOP sorts by rank descending as numbers (120, 30, 9); ranks compared as text would give
        // t1, t3, t2, and the dates would give t2, t1, t3.
        assertEquals(List.of("t3_t2", "t3_t3", "t3_t1"), guids(dba.getComicList("TOP")));
        // Both NEW rows have rank "1", so the later date (10:00) comes first.
        assertEquals(List.of("t3_n2", "t3_n1"), guids(dba.getComicList("NEW")));
    }

    @Test
    public void marksComicsReadAndUnreadAndCountsComments() {
        store("t3_a", "HOT", "1", "2026-12-16T08:00:00+0000");
        store("t3_b", "HOT", "1", "2026-12-16T08:00:00+0000");
        // The same guid is stored under a second feed so the test can check that read flags act on
        // the guid across feeds.
        store("t3_a", "NEW", "1", "2026-12-16T08:00:00+0000");
        assertTrue(dba.markAsRead("t3_a"));
        // markAsRead took only the guid, yet the NEW copy is read too.
        assertTrue(dba.getComic("t3_a", "NEW").isRead());
        assertEquals(List.of("t3_a"), guids(dba.getReadComicList("HOT")));
        assertTrue(dba.markAsUnread("t3_a"));
        assertTrue(dba.getReadComicList("HOT").isEmpty());
        // Unlike markAsRead, updateComicRead takes the feed first and then the guid.
        assertTrue(dba.updateComicRead("HOT", "t3_b"));
        assertTrue(dba.getComic("t3_b", "HOT").isRead());
        // Returns false when no row has the guid.
        assertFalse(dba.markAsRead("t3_missing"));

        // The count comes first and the guid second, the reverse order of updateComicRead.
        assertTrue(dba.updateComicComments("12", "t3_b"));
        assertEquals("12", dba.getComic("t3_b", "HOT").getNum_comments());
    }

    @Test
    public void deletesAFeedOrEveryComic() {
        store("t3_a", "HOT", "1", "2026-12-16T08:00:00+0000");
        store("t3_b", "NEW", "1", "2026-12-16T08:00:00+0000");
        dba.deleteComics("HOT");
        assertTrue(dba.getComicList("HOT").isEmpty());
        assertEquals(1, dba.getComicList("NEW").size());
        // Empties every feed, not only the one deleted above.
        dba.cleanUpAllArticles(context);
        assertTrue(dba.getComicList("NEW").isEmpty());
    }

    @Test
    public void dropsComicsFoundBeforeTheRetentionSetting() {
        // The retention period is stored as a string number of days.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_retain_articles", "7").commit();
        // Both rows share the same article date, so any difference after cleanup must come from
        // the datefound column changed below.
        store("t3_old", "HOT", "1", "2026-12-01T08:00:00+0000");
        store("t3_recent", "HOT", "1", "2026-12-01T08:00:00+0000");
        // Opens the adapter's database file directly to backdate datefound, which the adapter does
        // not set from outside.
        SQLiteDatabase db = context.openOrCreateDatabase("ragereader", 0, null);
        // Ten days is past the 7-day setting, so t3_old should go; five days keeps t3_recent.
        db.execSQL("UPDATE comiclist SET datefound = datetime('now', '-10 days') WHERE guid = ?", new Object[]{"t3_old"});
        db.execSQL("UPDATE comiclist SET datefound = datetime('now', '-5 days') WHERE guid = ?", new Object[]{"t3_recent"});
        db.close();
        dba.cleanUpOldArticles(context);
        assertEquals(List.of("t3_recent"), guids(dba.getComicList("HOT")));
    }

    @Test
    public void stampsAndReadsAFeedsRefreshDate() {
        // An empty string, not null, is returned before a feed has ever been stamped.
        assertEquals("", dba.getFeedUpdatedDate("HOT"));
        dba.feedUpdated("HOT");
        // Reads back with lower case after stamping with upper case, so feed names must match
        // without regard to case.
        String stamped = dba.getFeedUpdatedDate("hot");
        // Passing the value as the message shows it on failure; the form is yyyy-MM-ddTHH:mm:ss
        // followed by a signed four-digit offset.
        assertTrue(stamped, stamped.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}"));
        assertEquals("", dba.getFeedUpdatedDate("NEW"));
        assertFalse(dba.updateFeedDate("NOSUCHFEED", stamped));
        dba.getFeeds();
        // getFeeds logs one line per feed row under the tag "Record: ", so four log lines mean
        // four feed rows.
        assertEquals(4, ShadowLog.getLogsForTag("Record: ").size());
    }

    @Test
    public void anInstalledOlderDatabaseGetsItsFeedRowsOnUpgrade() {
        // The adapter is closed and the file deleted so a bare database at version 20 can be put
        // in its place before reopening.
        dba.close();
        context.deleteDatabase("ragereader");
        SQLiteDatabase old = context.openOrCreateDatabase("ragereader", 0, null);
        old.setVersion(20);
        old.close();
        dba = new DbAdapter(context).openToWrite();
        dba.getFeeds();
        assertEquals(4, ShadowLog.getLogsForTag("Record: ").size());
    }
}
