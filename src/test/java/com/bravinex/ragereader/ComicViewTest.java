package com.bravinex.ragereader;

import static com.bravinex.ragereader.RedditStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravinex.ragereader.adapter.CommentsListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ComicViewTest {

    private ActivityController<MainActivity> main;
    private ListView hotList;

    @Before
    public void refreshHot() throws Exception {
        RedditStandIn.start();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        View hot = main.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        hot.findViewById(R.id.btnStart).performClick();
        View txtRefresh = hot.findViewById(R.id.txtRefresh);
        // The hidden indicator marks the end of the refresh; waitUntil keeps idling the main
        // looper so the task's onPostExecute can run.
        waitUntil(() -> txtRefresh.getVisibility() == View.GONE);
        hotList = (ListView) hot.findViewById(android.R.id.list);
    }

    private ComicView open(int position) {
        // A fresh row view is built for the click, with the position also passed as the id.
        hotList.performItemClick(hotList.getAdapter().getView(position, null, hotList), position, position);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        return Robolectric.buildActivity(ComicView.class, intent).setup().get();
    }

    private static boolean showsAnImage(ImageView image) {
        // When decoding or downloading gives no bitmap, the drawable is missing or holds null, and
        // this check fails.
        return image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aTapOpensTheComicWithItsImageAndCommentsAndMarksItRead() throws Exception {
        ComicView comic = open(0);
        assertEquals("When the bus leaves just as you reach the stop", text(comic.getWindow().getDecorView(), R.id.comicTitle));
        ImageView image = (ImageView) comic.findViewById(R.id.comicImage);
        ListView comments = (ListView) comic.findViewById(R.id.commentsList);
        // The image and the comments come from two separate tasks that finish in either order, so
        // both are awaited.
        waitUntil(() -> showsAnImage(image) && comments.getAdapter() != null);

        // replies come right after their parent, one level deeper
        int[] levels = {0, 1, 0, 1, 0, 1, 1};
        assertEquals(levels.length, comments.getCount());
        for (int i = 0; i < levels.length; i++) {
            View row = comments.getAdapter().getView(i, null, comments);
            assertEquals("row " + i, levels[i] > 0, row.getPaddingLeft() > 0);
        }
        View first = comments.getAdapter().getView(0, null, comments);
        assertEquals("rage_maker", text(first, R.id.commentAuthor));
        assertEquals("Okay.", text(first, R.id.commentText));
        // One point is shown in the singular and twelve in the plural.
        assertEquals("1 point", text(first, R.id.commentpoints));
        assertEquals("12 points", text(comments.getAdapter().getView(1, null, comments), R.id.commentpoints));

        // back on the list, the row has the read colour
        main.pause().resume();
        assertEquals(comic.getResources().getColor(R.color.readrow),
                ((ColorDrawable) hotList.getAdapter().getView(0, null, hotList).getBackground()).getColor());
    }

    @Test
    public void aComicWithoutCommentsOrWithRedditDownStillShows() throws Exception {
        // In the sample data, row 4 is a comic with no comments.
        ComicView comic = open(4);
        ListView comments = (ListView) comic.findViewById(R.id.commentsList);
        ImageView image = (ImageView) comic.findViewById(R.id.comicImage);
        waitUntil(() -> showsAnImage(image) && comments.getAdapter() != null);
        assertEquals(0, comments.getCount());

        // With the server stopped, the image can only come from the FULLSIZE file saved on the
        // first open, and the failed comments fetch must still produce an empty list.
        RedditStandIn.stop();
        try {
            comic = open(4);
            ListView noComments = (ListView) comic.findViewById(R.id.commentsList);
            waitUntil(() -> noComments.getAdapter() != null);
            assertTrue(showsAnImage((ImageView) comic.findViewById(R.id.comicImage)));
            assertEquals(0, noComments.getCount());
        } finally {
            // Restarted in finally, so later tests find the server even after a failed assertion.
            RedditStandIn.start();
        }
    }

    @Test
    public void aCommentWithoutADateStillShows() {
        ArrayList<Comment> comments = new ArrayList<Comment>();
        comments.add(new Comment("rage_maker", "Okay.", "", "3", 0));
        View row = new CommentsListAdapter(main.get(), comments).getView(0, null, null);
        // An empty posting date gives empty date text, not an error.
        assertEquals("", text(row, R.id.commentDate));
        assertEquals("Okay.", text(row, R.id.commentText));
    }
}
