/*
 * Shows one comic from two extras, the Article under "ARTICLE" and its guid under "GUID". It sets
 * the title, shows the full-size image from external storage or downloads it, marks the comic
 * read, and starts a background task for the comments. The image download and the comments load
 * run side by side. Each touches its view only in onPostExecute, on the main thread.
 */
package com.bravinex.ragereader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravinex.ragereader.adapter.CommentsListAdapter;
import com.bravinex.ragereader.db.DbAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * One comic: its title, its full-size image and its comments. Opening it marks the comic read.
 */
public class ComicView extends Activity {

    ImageView imgComic;
    ListView listComments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comic_view);

        // The file name and the read mark both use this extra, not article.getGuid().
        String sGUID = getIntent().getStringExtra("GUID");
        Article article = (Article) getIntent().getSerializableExtra("ARTICLE");

        ((TextView) findViewById(R.id.comicTitle)).setText(article.getTitle());
        imgComic = (ImageView) findViewById(R.id.comicImage);
        listComments = (ListView) findViewById(R.id.commentsList);

        // The full-size image JSONUtil saved, else fetched and saved under the same name.
        File imgFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/rage/FULLSIZE" + sGUID + ".pngx");
        if (imgFile.exists()) {
            // decodeFile returns null for a file it cannot decode, which leaves the image empty.
            imgComic.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
        } else {
            JSONUtil.DownloadImagesTask dTask = new JSONUtil.DownloadImagesTask() {
                @Override
                protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);
                    imgComic.setImageBitmap(result);
                }
            };
            // ID and prefix match the file name checked above, so the saved image is found on the
            // next open.
            dTask.ID = sGUID;
            dTask.prefix = "FULLSIZE";
            dTask.execute(article.getImage());
        }

        DbAdapter dba = new DbAdapter(this);
        dba.openToWrite();
        // This is done before the comments load, so the row already shows the read colour when the
        // user goes back to the list.
        dba.markAsRead(sGUID);
        dba.close();

        new LoadCommentsTask().execute(article.getCommentsURL());
    }

    private class LoadCommentsTask extends AsyncTask<String, Void, ArrayList<Comment>> {

        @Override
        protected ArrayList<Comment> doInBackground(String... sURL) {
            // Runs off the main thread; ComicViewTest expects an empty list here when the server
            // is down.
            return JSONUtil.soupComments(sURL[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<Comment> comments) {
            // The adapter is set only once the comments arrive, so tests wait for it to become
            // non-null.
            listComments.setAdapter(new CommentsListAdapter(ComicView.this, comments));
        }
    }
}
