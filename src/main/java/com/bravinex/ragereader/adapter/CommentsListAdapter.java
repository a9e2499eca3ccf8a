/*
 * Binds each Comment to a comments layout row showing author, text, points and a relative posting
 * time, recycling rows through a ViewHolder kept in the view's tag. Each row is indented from the
 * left by 20dp per nesting level, so the flat list from JSONUtil.soupComments reads as a thread.
 */
package com.bravinex.ragereader.adapter;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bravinex.ragereader.Comment;
import com.bravinex.ragereader.FragComicListNew;
import com.bravinex.ragereader.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentsListAdapter extends ArrayAdapter<Comment> {

    private final Activity context;
    private final List<Comment> list;
    private FragComicListNew comicFrag;
    private String listtype = "";

    private ArrayList<String> listMyPRs = new ArrayList<String>();


    public CommentsListAdapter(Activity context, ArrayList<Comment> list) {
        super(context, R.layout.comments, list);
        this.context = context;
        this.list = list;
    }

    public FragComicListNew getComicFrag() {
        return comicFrag;
    }

    public void setComicFrag(FragComicListNew comicFrag) {
        this.comicFrag = comicFrag;
    }

    static class ViewHolder {
        protected TextView textAuth;
        protected TextView textComment;
        protected TextView textDate;
        protected TextView textPoints;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView == null) {
            LayoutInflater inflator = context.getLayoutInflater();
            view = inflator.inflate(R.layout.comments, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.textAuth = (TextView) view.findViewById(R.id.commentAuthor);
            viewHolder.textComment = (TextView) view.findViewById(R.id.commentText);
            viewHolder.textDate = (TextView) view.findViewById(R.id.commentDate);
            viewHolder.textPoints = (TextView) view.findViewById(R.id.commentpoints);
            view.setTag(viewHolder);
        } else {
            view = convertView;
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        String thisAuthor = list.get(position).getAuthor();
        // The text goes to setText as a String, so any markup in it is shown literally.
        String thisComment = list.get(position).getHtmlText();
        String thisDate = list.get(position).getPostedOn();
        String thisPoints = list.get(position).getPoints();

        // getPoints must not be null, since equals is called on it; "1" gives "1 point", and
        // anything else, e.g. "0", gives "0 points".
        if (thisPoints.equals("1")) {
            thisPoints = "1 point";
        } else {
            thisPoints = thisPoints + " points";
        }


        Date gmt = null;
        // Reads the yyyy-MM-dd'T'HH:mm:ss form with a numeric offset that
        // JSONUtil.getFormattedDate produces.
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
        holder.textPoints.setText(thisPoints);
        holder.textAuth.setText(thisAuthor);
        holder.textComment.setText(thisComment);


        // indent by nesting level, 20dp per level converted to pixels
        float scale = getContext().getResources().getDisplayMetrics().density;

        // Adding 0.5 before truncating rounds to the nearest pixel: level 2 at density 1.5 gives
        // 2*20*1.5+0.5 = 60.5, so 60 px, and level 0 gives 0.
        int dpAsPixels = (int) (list.get(position).getLevel() * 20 * scale + 0.5f);

        // Padding is set on every bind so a recycled row drops the indent of the comment it showed
        // before; the right padding of 10 is in raw pixels.
        view.setPadding(dpAsPixels, 0, 10, 0);

        return view;
    }

}
