package com.bravinex.ragereader;

import android.content.Context;
import android.os.AsyncTask;

import com.bravinex.ragereader.db.DbAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches one page of a feed in the background and caches it. A first page replaces the feed's
 * cached comics, keeping their read marks; a further page (after= in the URL) is appended. The
 * fragment that started it then reloads its list from the cache, whether or not the fetch worked.
 */
public class AsyncTaskActivity extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final String feed;
    private final String sURL;
    private Runnable reload;

    private AsyncTaskActivity(Context context, String feed, String sURL) {
        this.context = context;
        this.feed = feed;
        this.sURL = sURL;
    }

    public AsyncTaskActivity(Context context, FragComicListHot frag, String feed, String sURL) {
        this(context, feed, sURL);
        reload = frag::loadCachedComics;
    }

    public AsyncTaskActivity(Context context, FragComicListHotAA frag, String feed, String sURL) {
        this(context, feed, sURL);
        reload = frag::loadCachedComics;
    }

    public AsyncTaskActivity(Context context, FragComicListNew frag, String feed, String sURL) {
        this(context, feed, sURL);
        reload = frag::loadCachedComics;
    }

    public AsyncTaskActivity(Context context, FragComicListTop frag, String feed, String sURL) {
        this(context, feed, sURL);
        reload = frag::loadCachedComics;
    }

    @Override
    protected Void doInBackground(Void... params) {
        List<Article> articles = JSONUtil.soupHTML(sURL, feed);
        if (articles.isEmpty()) {
            return null;
        }
        DbAdapter dba = new DbAdapter(context);
        dba.openToWrite();
        // A first page replaces the feed; the read marks are put back on the comics it still has.
        List<Article> readComics = new ArrayList<Article>();
        if (!sURL.contains("after=")) {
            readComics = dba.getReadComicList(feed);
            dba.deleteComics(feed);
        }
        for (Article article : articles) {
            dba.insertComicListing(article);
        }
        for (Article article : readComics) {
            dba.markAsRead(article.getGuid());
        }
        dba.feedUpdated(feed);
        dba.close();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        reload.run();
    }
}
