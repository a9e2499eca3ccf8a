package com.bravinex.ragereader;

/**
 * One comment of a comic. The level is its nesting depth: 0 for a top comment, one more for each
 * reply below it.
 */
public class Comment {

    private final String author;
    private final String htmlText;
    private final String postedOn;
    private final String points;
    private final int level;

    public Comment(String author, String htmlText, String postedOn, String points, int level) {
        this.author = author;
        this.htmlText = htmlText;
        this.postedOn = postedOn;
        this.points = points;
        this.level = level;
    }

    public String getAuthor() {
        return author;
    }

    public String getHtmlText() {
        return htmlText;
    }

    public String getPostedOn() {
        return postedOn;
    }

    public String getPoints() {
        return points;
    }

    public int getLevel() {
        return level;
    }
}
