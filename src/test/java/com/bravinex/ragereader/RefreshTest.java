package com.bravinex.ragereader;

import static com.bravinex.ragereader.RedditStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravinex.ragereader.adapter.ComicListAdapter;
import com.bravinex.ragereader.db.DbAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        RedditStandIn.start();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private View tab(int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        // Idling lets the pager create the fragment for that position before it is looked up by
        // FragmentPagerAdapter's tag.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private static ListView refresh(View tab) throws Exception {
        // The indicator hides even after a failed fetch, because the fragment reloads from the
        // cache either way.
        tab.findViewById(R.id.btnStart).performClick();
        final View txtRefresh = tab.findViewById(R.id.txtRefresh);
        waitUntil(() -> txtRefresh.getVisibility() == View.GONE);
        return (ListView) tab.findViewById(android.R.id.list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // Passing a null convertView means a new row is inflated each time, never a recycled one.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void refreshShowsTheFeedAndKeepsReadMarks() throws Exception {
        View hot = tab(0);
        ListView list = refresh(hot);
        // The first page of the sample HOT feed holds 25 comics.
        assertEquals(25, list.getCount());
        View first = row(list, 0);
        assertEquals("When the bus leaves just as you reach the stop", text(first, R.id.comic_title));
        assertEquals("cereal_guy", text(first, R.id.comic_author));
        assertEquals("7 comments", text(first, R.id.num_comments));
        assertEquals("1", text(first, R.id.comic_rank));
        // The expected text comes from the same millisecond value through the same DateUtils call,
        // to the minute, so it matches whenever the test runs.
        assertEquals(DateUtils.getRelativeTimeSpanString(1797393978000L, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString(), text(first, R.id.comic_date));
        assertEquals("a few seconds ago", text(hot, R.id.txtRefreshDate));

        File rage = new File(Environment.getExternalStorageDirectory(), "rage");
        // Thumbnails are saved under the bare guid and full-size images under the FULLSIZE prefix.
        // Waiting for both lets the refresh's downloads finish before the cache is changed.
        waitUntil(() -> new File(rage, "t3_rg01.pngx").length() > 0
                && new File(rage, "FULLSIZEt3_rg20.pngx").length() > 0);

        DbAdapter dba = new DbAdapter(activity).openToWrite();
        // The next refresh reads the read guids, deletes the feed, inserts the new page and marks
        // those guids read again. Row 1 keeps the read colour, and row 0 stays unread.
        dba.markAsRead("t3_rg02");
        dba.close();
        list = refresh(hot);
        assertEquals(activity.getResources().getColor(R.color.readrow),
                ((ColorDrawable) row(list, 1).getBackground()).getColor());
        assertEquals(activity.getResources().getColor(R.color.unreadrow),
                ((ColorDrawable) row(list, 0).getBackground()).getColor());
    }

    @Test
    public void eachTabShowsItsFeedInItsOrder() throws Exception {
        ListView top = refresh(tab(2));
        assertEquals("Phone at 1 percent", text(row(top, 0), R.id.comic_title));
        // TOP rows hide the rank.
        assertEquals(View.GONE, row(top, 0).findViewById(R.id.comic_rank).getVisibility());
        ListView hotAA = refresh(tab(3));
        // The sample HOTAA listing holds 5 comics.
        assertEquals(5, hotAA.getCount());
        assertEquals("Confession bear", text(row(hotAA, 0), R.id.comic_title));
    }

    @Test
    public void scrollingNewToItsEndAppendsTheNextPage() throws Exception {
        ListView list = refresh(tab(1));
        assertEquals(25, list.getCount());
        assertEquals("Dropped toast butter side down", text(row(list, 0), R.id.comic_title));
        // The page fetched at the end has after= in its URL, so it is appended to the cache
        // instead of replacing it: 25 + 5 gives 30.
        scrollToTheEnd(list);
        waitUntil(() -> list.getCount() == 30);
    }

    private static void scrollToTheEnd(ListView list) {
        // The list jumps to its last row, and idling lays it out before the drag.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        // a short drag, held still before it is let go, so the list comes to rest without a fling
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 130, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_MOVE, 100, 130, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 2100, MotionEvent.ACTION_UP, 100, 130, 0));
    }

    @Test
    public void aHotListMadeForTheNewFeedKeepsItsFeedAndLoadsMore() throws Exception {
        // A HOT-class fragment made for NEW must take its feed from the argument, not from its
        // class, for both its URL and its cache.
        FragComicListHot onNew = FragComicListHot.newInstance("NEW");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, onNew).commit();
        // Executing the transaction now gives the fragment a view to refresh.
        activity.getSupportFragmentManager().executePendingTransactions();
        ListView list = refresh(onNew.getView());
        assertEquals("Dropped toast butter side down", text(row(list, 0), R.id.comic_title));
        // the HOT tab, of the same class, still refreshes its own feed
        assertEquals("When the bus leaves just as you reach the stop", text(row(refresh(tab(0)), 0), R.id.comic_title));
        scrollToTheEnd(list);
        waitUntil(() -> list.getCount() == 30);
    }

    @Test
    public void aRecycledRowKeepsTheThumbnailOfItsNewArticle() throws Exception {
        File rage = new File(Environment.getExternalStorageDirectory(), "rage");
        rage.mkdirs();
        // the second article's thumbnail is on disk already, as a 320 x 240 image
        try (InputStream image = new URL("http://i.imgur.com/rg02.png").openStream()) {
            Files.copy(image, new File(rage, "t3_second.pngx").toPath());
        }
        List<Article> articles = new ArrayList<Article>();
        for (String guid : new String[]{"t3_first", "t3_second"}) {
            Article article = new Article();
            article.setGuid(guid);
            article.setDate("2026-12-16T08:00:00+0000");
            // Both articles share one thumbnail URL, so only the guid tells their files apart.
            article.setImagethumb("http://i.imgur.com/rg01b.png");
            articles.add(article);
        }
        ComicListAdapter adapter = new ComicListAdapter(activity, articles, "HOT");
        View row = adapter.getView(0, null, null);
        // the row is reused for the second article while the first one's 70 x 70 download runs
        adapter.getView(1, row, null);
        // Once the first article's file is written, its download has finished. The recycled row
        // must still show the second article's 320-wide image, not the first article's 70-wide
        // one.
        waitUntil(() -> new File(rage, "t3_first.pngx").length() > 0);
        ImageView thumb = (ImageView) row.findViewById(R.id.comic_thumb);
        assertEquals(320, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void refreshWithRedditDownKeepsTheCachedRows() throws Exception {
        View hot = tab(0);
        refresh(hot);
        // Stopped after a successful refresh. The fetch then returns nothing, so the cache is left
        // as it was and the same 25 rows reload.
        RedditStandIn.stop();
        try {
            ListView list = refresh(hot);
            assertEquals(25, list.getCount());
            assertEquals("When the bus leaves just as you reach the stop", text(row(list, 0), R.id.comic_title));
        } finally {
            // Restarted in finally, so later tests find the server even after a failed assertion.
            RedditStandIn.start();
        }
    }
}
