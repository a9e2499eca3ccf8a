/*
 * Binds each Article to a comic_row view showing title, author, a relative posting time, a comment
 * count, a 1-based rank shown only for the "hot" list type, and a read or unread background. Rows
 * are recycled through a ViewHolder kept in the view's tag. The thumbnail is decoded from a cached
 * file in the external storage rage directory when that file exists. Otherwise a placeholder is
 * shown, and the nested DownloadImagesTask fetches the image, saves it and shows it if the row
 * still displays that article.
 */
package com.bravinex.ragereader.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravinex.ragereader.Article;
import com.bravinex.ragereader.FragComicListNew;
import com.bravinex.ragereader.R;
import com.bravinex.ragereader.utils.Common;

import java.io.File;
import java.io.IOError;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ComicListAdapter extends ArrayAdapter<Article> {

    private final Activity context;
    /**
     * getView reads each row's Article straight from this list by position.
     */
    private final List<Article> list;
    private FragComicListNew comicFrag;
    /**
     * Compared case-insensitively with "hot" when a row is inflated, to decide whether the rank
     * column shows.
     */
    private String listtype = "";

    private ArrayList<String> listMyPRs = new ArrayList<String>();


    public ComicListAdapter(Activity context, List<Article> list, String sType) {
        super(context, R.layout.comic_row, list);
        this.context = context;
        this.list = list;
        this.listtype = sType;
    }

    public FragComicListNew getComicFrag() {
        return comicFrag;
    }

    public void setComicFrag(FragComicListNew comicFrag) {
        this.comicFrag = comicFrag;
    }

    /**
     * Holds a row's child views so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        protected ImageView imgThumb;
        protected TextView textTitle;
        protected TextView textAuth;
        protected TextView textDate;
        protected TextView textRank;
        protected TextView textComments;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView == null) {
            LayoutInflater inflator = context.getLayoutInflater();
            view = inflator.inflate(R.layout.comic_row, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.imgThumb = (ImageView) view.findViewById(R.id.comic_thumb);
            viewHolder.textTitle = (TextView) view.findViewById(R.id.comic_title);
            viewHolder.textDate = (TextView) view.findViewById(R.id.comic_date);
            viewHolder.textAuth = (TextView) view.findViewById(R.id.comic_author);
            viewHolder.textRank = (TextView) view.findViewById(R.id.comic_rank);
            viewHolder.textComments = (TextView) view.findViewById(R.id.num_comments);
            view.setTag(viewHolder);

            // Visibility is set only on newly inflated rows and recycled rows keep it; this holds
            // because listtype is set only in the constructor.
            if (listtype.equalsIgnoreCase("hot")) {
                viewHolder.textRank.setVisibility(View.VISIBLE);
            } else {
                viewHolder.textRank.setVisibility(View.GONE);
            }
        } else {
            view = convertView;
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        String thisDate = list.get(position).getDate();
        String thisTitle = list.get(position).getTitle();
        String thisAuthor = list.get(position).getAuthor();
        String thisComments = list.get(position).getNum_comments();
        // A missing count shows as "0 comments".
        if (thisComments == null) {
            thisComments = "0";
        }
        // Rank is the row position plus one, e.g. position 0 shows "1", not the article's score.
        String thisRank = String.valueOf(position + 1);
        Date gmt = null;
        // ZZZZ reads the numeric offset that JSONUtil.getFormattedDate writes, such as "+0000".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
        try {
            gmt = formatter.parse(thisDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date now = new Date();
        // A date that does not parse shows no relative text.
        String niceDate = gmt == null ? "" : (String) DateUtils.getRelativeTimeSpanString(gmt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS);
        holder.textDate.setText(niceDate);
        holder.textTitle.setText(thisTitle);
        holder.textAuth.setText(thisAuthor);
        holder.textRank.setText(thisRank);
        // Only exactly "1" takes the singular; "0" and every other value take "comments".
        if (thisComments.equals("1")) {
            holder.textComments.setText("1 comment");
        } else {
            holder.textComments.setText(thisComments + " comments");
        }

        // get image
        String file_path =
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/rage";
        // The path matches the one JSONUtil.imageExists checks with an empty prefix.
        File imgFile = new File(file_path + "/" + list.get(position).getGuid() + ".pngx");
        // A recycled row may still have a download running for its earlier article; the tag
        // tells that task which article the row shows now.
        holder.imgThumb.setTag(list.get(position).getGuid());
        if (imgFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            holder.imgThumb.setImageBitmap(myBitmap);
        } else {
            // The placeholder stays until the download finishes and its task sets the bitmap into
            // this row's ImageView, if the row still shows this article.
            holder.imgThumb.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_face));
            // Each bind of an article whose file is absent starts a new task, using the thumbnail
            // URL and prefix "" like JSONUtil's thumbnail download.
            DownloadImagesTask d = new DownloadImagesTask();
            d.imageView = holder.imgThumb;
            d.ID = list.get(position).getGuid();
            d.prefix = "";
            d.execute(list.get(position).getImagethumb());

        }

        // The background is set on every bind so a recycled row does not keep the previous
        // article's read state.
        if (list.get(position).isRead()) {
            view.setBackgroundColor(getContext().getResources().getColor(R.color.readrow));
        } else {
            view.setBackgroundColor(getContext().getResources().getColor(R.color.unreadrow));
        }


        return view;
    }

    /**
     * Like JSONUtil's task, but after saving it also decodes the file and shows it in imageView
     * while that view is still tagged with this ID. Only IOError is caught there.
     */
    public static class DownloadImagesTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Must be set before execute, because onPostExecute reads this view's tag and sets the
         * bitmap on it.
         */
        ImageView imageView = null;
        WebView webView = null;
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
            try {
                File f = Common.saveImageToFile(result, ID, prefix);
                Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                // Calling equals on ID lets a null tag simply fail the check; a row rebound to
                // another guid also fails, so a late download does not replace the newer article's
                // image.
                if (ID.equals(imageView.getTag())) {
                    imageView.setImageBitmap(myBitmap);
                }
            } catch (IOError ex) {
                Log.d("post execute get missing thumb", "" + ex.getMessage());
            }
        }
    } // end download image task
}
