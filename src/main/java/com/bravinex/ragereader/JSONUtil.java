/*
 * Turns listing JSON, from a bundled demo resource or a blocking HTTP GET, into Article and
 * Comment lists. loadDemo and soupHTML both feed parseOutComics, which builds one Article per
 * child entry. For each entry it also starts background downloads of the thumbnail and the full
 * image, unless imageExists finds a file for them in the external storage rage directory.
 * soupComments walks a comments listing depth first through parseOutComments. Errors are swallowed
 * or logged, so callers get whatever was parsed before the failure, possibly an empty list.
 */
package com.bravinex.ragereader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.bravinex.ragereader.utils.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
    /**
     * Reads the whole raw resource in one read sized by available(), decodes it as UTF-8 and
     * parses it with feed "HOT"; on any exception it logs and returns the list as built so far.
     */
    public static List<Article> loadDemo(Context context) {

        List<Article> listArticles = new ArrayList<Article>();
        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.demojson);

            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            String json = new String(buffer, "UTF-8");
            listArticles = parseOutComics(listArticles, json, "HOT");
        } catch (Exception ex) {
            Log.d("Error", "" + ex.getMessage());
        }

        return listArticles;
    }

    /**
     * Expects an object shaped like data.children[], where each child holds a kind and a data
     * object; articles are appended to the given list, which is also returned. A missing or
     * mistyped field throws inside the loop and the catch ends parsing, so articles added before
     * that entry stay in the list.
     */
    private static List<Article> parseOutComics(List<Article> articles, String sData, String feed) {

        try {
            JSONObject response = new JSONObject(sData);
            JSONObject data = response.getJSONObject("data");
            JSONArray hotTopics = data.getJSONArray("children");


            for (int i = 0; i < hotTopics.length(); i++) {

                JSONObject topic = hotTopics.getJSONObject(i).getJSONObject("data");
                String kind = hotTopics.getJSONObject(i).getString("kind");
                // An empty kind falls back to t3, so the guid still has a prefix.
                if (kind.equalsIgnoreCase("")) {
                    kind = "t3";
                }
                String author = topic.getString("author");
                // The guid joins kind and id, e.g. kind "t3" and id "abc" give "t3_abc"; the
                // cached image files are named after it.
                String ID = kind + "_" + topic.getString("id");
                String sImageThumb = topic.getString("thumbnail");
                String sCommentsURL = topic.getString("permalink");
                String sNumComments = topic.getString("num_comments");
                sCommentsURL = "http://www.reddit.com/" + sCommentsURL + ".json";
                String sImage = topic.getString("url");
                // The check matches anywhere in the URL, so "a.jpg?x" is kept as is while "abc"
                // becomes "abc.png".
                if (!sImage.contains(".png") && !sImage.contains(".jpg")) {
                    sImage += ".png";
                }
                Long date = topic.getLong("created_utc");
                String rank = topic.getString("score");
                String sTitle = topic.getString("title");
                String sUps = topic.getString("ups");
                String sDowns = topic.getString("downs");

                String thisDate = getFormattedDate(date);

                Article article = new Article();
                article.setGuid(ID);
                article.setImage(sImage);
                article.setRank(rank);
                article.setTitle(sTitle);
                article.setDate(thisDate);
                article.setAuthor(author);
                article.setImagethumb(sImageThumb);
                article.setFeed(feed);
                article.setCommentsURL(sCommentsURL);
                article.setNum_comments(sNumComments);
                // The article is added before its downloads start, so the returned list never
                // waits on images.
                articles.add(article);
                boolean bDownloadImages = true;

                // Two tasks per article: the thumbnail goes under prefix "" and the full image
                // under "FULLSIZE". Each runs asynchronously and is skipped when its file already
                // exists.
                if (bDownloadImages) {
                    if (imageExists(ID, "") == false) {
                        DownloadImagesTask dTask = new DownloadImagesTask();
                        dTask.ID = ID;
                        dTask.prefix = "";
                        dTask.execute(sImageThumb);
                    }
                    if (imageExists(ID, "FULLSIZE") == false) {
                        DownloadImagesTask dTask = new DownloadImagesTask();
                        dTask.ID = ID;
                        dTask.prefix = "FULLSIZE";
                        dTask.execute(sImage);
                    }
                }


            }

        } catch (Exception e) {

        }
        return articles;
    }

    /**
     * Fetches sURL and parses the body with the given feed tag; a failure in fetching or parsing
     * gives an empty or partial list rather than an exception.
     */
    public static List<Article> soupHTML(String sURL, String feed) {
        List<Article> listArticles = new ArrayList<Article>();
        String result = getJSON(sURL);

        if (result != "") {
            listArticles = parseOutComics(listArticles, result, feed);
        }

        return listArticles;
    }

    /**
     * The blocking GET behind soupHTML and soupComments. Returns null when the request fails.
     */
    private static String getJSON(String sURL) {
        InputStream is = null;
        String result = null;

        final DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
        final HttpGet httpGet = new HttpGet(sURL);
        // The reply body is read whatever the status code is.
        httpGet.setHeader("Content-type", "application/json");

        try {
            HttpResponse response = httpclient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            //Get the content source
            is = entity.getContent();

            //Reader to read the content source
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"), 8);

            StringBuilder stringBuilder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
            // result stays null if any step above throws, even after part of the body was read.
            result = stringBuilder.toString();

        } catch (Exception e) {

        } finally {
            // Closing in finally releases the stream after a failed read too; errors while closing
            // are ignored.
            try {
                if (is != null) is.close();
            } catch (Exception ee) {
            }
        }

        return result;
    }

    /**
     * Fetches a comic's comments JSON (an array of two listings: the post's, then its comments')
     * and returns the comments in reading order, each reply right after its parent. Errors are
     * logged and give the comments read so far.
     */
    public static ArrayList<Comment> soupComments(String sURL) {
        ArrayList<Comment> comments = new ArrayList<Comment>();
        try {
            JSONArray listings = new JSONArray(getJSON(sURL));
            parseOutComments(comments, listings.getJSONObject(1), 0);
        } catch (Exception e) {
            Log.d("Error", "" + e.getMessage());
        }
        return comments;
    }

    /**
     * Only kind t1 entries are comments ("more" entries are skipped). A comment's replies are a
     * listing one level deeper, or "" when it has none.
     */
    private static void parseOutComments(List<Comment> comments, JSONObject listing, int level)
            throws JSONException {
        // Depth first: each reply listing is walked fully before the next sibling, so a level 0
        // comment is followed by all its deeper replies. A JSONException from a missing field
        // propagates to soupComments, and comments added before it stay in the list.
        JSONArray children = listing.getJSONObject("data").getJSONArray("children");
        for (int i = 0; i < children.length(); i++) {
            if (!children.getJSONObject(i).getString("kind").equals("t1")) {
                continue;
            }
            JSONObject data = children.getJSONObject(i).getJSONObject("data");
            comments.add(new Comment(data.getString("author"), data.getString("body"),
                    getFormattedDate(data.getLong("created_utc")), data.getString("score"), level));
            // opt gives null for an absent key; both null and a "" string fail the instanceof
            // test, which ends the recursion.
            Object replies = data.opt("replies");
            if (replies instanceof JSONObject) {
                parseOutComments(comments, (JSONObject) replies, level + 1);
            }
        }
    }

    /**
     * Checks for sPrefix + ID + ".pngx" in the rage directory on external storage, creating that
     * directory first if it is missing; e.g. ID "t3_abc" with prefix "FULLSIZE" looks for
     * FULLSIZEt3_abc.pngx.
     */
    private static boolean imageExists(String ID, String sPrefix) {

        String file_path =
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/rage";
        File dir = new File(file_path);
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dir, sPrefix + ID + ".pngx");
        return file.exists();
    }

    private static String getFormattedDate(Long dateIn) {
        String formattedDate = "";

        try {
            // created_utc is in seconds and Date takes milliseconds, so 1 becomes 1000.
            Long timeInMillis = (dateIn) * 1000L;

            Date mDate = new Date(timeInMillis);
            // Uses the default time zone with a numeric offset, e.g. 0 seconds in a UTC zone gives
            // "1970-01-01T00:00:00+0000"; the list adapters parse this form back.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
            formattedDate = df.format(mDate);


        } catch (Exception ex) {

        }

        return formattedDate;
    }


    /**
     * Fetches one image URL off the main thread, then on the UI thread passes the bitmap to
     * Common.saveImageToFile with ID and prefix. ID and prefix must be set before execute, because
     * only the URL is passed in.
     */
    public static class DownloadImagesTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView = null;
        String sThisURL = "";
        String ID = "";
        String prefix = "";

        @Override
        protected Bitmap doInBackground(String... sURL) {

            sThisURL = sURL[0];
            Log.d("Stating image: ", sThisURL);
            return Common.getBitmapFromURL(sThisURL);

        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Log.d("Got image: ", sThisURL);
            File f = Common.saveImageToFile(result, ID, prefix);
        }
    } // end download image task

    /**
     * Appends each line of in to sb with no separators, unlike getJSON, and echoes it to standard
     * output; closing the reader also closes the stream.
     */
    private static void readStream(InputStream in, StringBuilder sb) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String nextLine = "";
            while ((nextLine = reader.readLine()) != null) {
                System.out.println(nextLine);
                sb.append(nextLine);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
