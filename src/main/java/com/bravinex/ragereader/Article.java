/*
 * Holds one comic's fields, nearly all as strings, plus a read flag that starts false. Parsing and
 * database code fill it through its setters, and the list and ComicView read it back through the
 * getters. Trend, votesup and votesdown have setters only, so nothing can read those values back
 * through this class.
 */
package com.bravinex.ragereader;

import java.io.Serializable;

/**
 * One comic of a feed, as parsed from a listing and as cached in the comiclist table. Serializable
 * so the list fragments can hand it to ComicView in an Intent.
 */
public class Article implements Serializable {

    /**
     * Key of the comic: markAsRead takes it, and cached image files are named from it. It must
     * stay the same across refreshes, or read marks and saved images are lost.
     */
    private String guid;
    private String image;
    private String imagethumb;
    /**
     * Kept as text; the rank shown in a list row need not be this value.
     */
    private String rank;
    private String title;
    /**
     * Kept as text; JSONUtilTest expects the form yyyy-MM-dd'T'HH:mm:ssZ, and a date in any other
     * form shows no relative time in its row.
     */
    private String date;
    private String author;
    private String feed;
    private String commentsURL;
    private String num_comments;
    /**
     * A first-page refresh deletes the feed's rows, then marks read again the guids that were read
     * before, so this flag survives a refresh.
     */
    private boolean read = false;
    private String trend;
    private String votesup;
    private String votesdown;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImagethumb() {
        return imagethumb;
    }

    public void setImagethumb(String imagethumb) {
        this.imagethumb = imagethumb;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getFeed() {
        return feed;
    }

    public void setFeed(String feed) {
        this.feed = feed;
    }

    public String getCommentsURL() {
        return commentsURL;
    }

    public void setCommentsURL(String commentsURL) {
        this.commentsURL = commentsURL;
    }

    public String getNum_comments() {
        return num_comments;
    }

    public void setNum_comments(String num_comments) {
        this.num_comments = num_comments;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setTrend(String trend) {
        this.trend = trend;
    }

    public void setVotesup(String votesup) {
        this.votesup = votesup;
    }

    public void setVotesdown(String votesdown) {
        this.votesdown = votesdown;
    }
}
