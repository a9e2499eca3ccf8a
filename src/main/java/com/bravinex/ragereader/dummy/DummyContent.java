package com.bravinex.ragereader.dummy;

import java.util.ArrayList;
import java.util.List;

/**
 * Placeholder items for the list fragments' own item click. The fragments replace that listener
 * with one that opens the clicked comic, so this list stays empty.
 */
public class DummyContent {

    public static List<DummyItem> ITEMS = new ArrayList<DummyItem>();

    public static class DummyItem {
        public String id;
    }
}
