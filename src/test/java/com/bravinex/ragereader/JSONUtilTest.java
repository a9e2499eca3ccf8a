/*
 * Checks, field by field, that loadDemo parses the bundled demo listing into three HOT articles.
 */
package com.bravinex.ragereader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class JSONUtilTest {

    @Test
    public void loadDemoParsesTheBundledListingIntoHotArticles() {
        List<Article> articles = JSONUtil.loadDemo(RuntimeEnvironment.getApplication());
        assertEquals(3, articles.size());
        Article first = articles.get(0);
        assertEquals("t3_demo1", first.getGuid());
        assertEquals("HOT", first.getFeed());
        assertEquals("When the bus leaves just as you reach the stop", first.getTitle());
        assertEquals("rage_maker", first.getAuthor());
        assertEquals("431", first.getRank());
        assertEquals("12", first.getNum_comments());
        assertEquals("http://i.imgur.com/demo1b.png", first.getImagethumb());
        // The expected URL keeps the double slash that comes before r/.
        assertEquals("http://www.reddit.com//r/fffffffuuuuuuuuuuuu/comments/demo1/when_the_bus_leaves/.json",
                first.getCommentsURL());
        // The expected text is formatted with the same pattern in the JVM's default time zone, so
        // the check holds in any zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).format(new Date(1765800000000L)),
                first.getDate());
        // an image link without a picture's extension gets ".png"; a .jpg one is kept
        assertEquals("http://i.imgur.com/demo2.jpg", articles.get(1).getImage());
        assertEquals("http://imgur.com/demo3.png", articles.get(2).getImage());
    }
}
