/*
 * Does database housekeeping before the layout is inflated, then builds a ViewPager with four feed
 * tabs. Each tab's title comes from FEEDS at its position, and getItem builds the matching
 * fragment. The options menu has one entry, and choosing any item opens SettingsActivity. The
 * fragments' interaction callback is accepted here but does nothing.
 */
package com.bravinex.ragereader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.bravinex.ragereader.db.DbAdapter;

/**
 * The launcher: one tab for each feed. At start the FEEDS rows are primed and comics older than
 * the retention setting are dropped.
 */
public class MainActivity extends FragmentActivity implements
        FragComicListHot.OnFragmentInteractionListener,
        FragComicListNew.OnFragmentInteractionListener,
        FragComicListTop.OnFragmentInteractionListener,
        FragComicListHotAA.OnFragmentInteractionListener {

    // The fragments compare their feed name with ==, so these literals are passed as they are.
    private static final String[] FEEDS = {"HOT", "NEW", "TOP", "HOTAA"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so the pager's fragments load a cache that has already been
        // cleaned.
        DbAdapter dba = new DbAdapter(this);
        dba.openToWrite();
        dba.cleanup_spot();
        dba.cleanUpOldArticles(this);
        dba.close();

        setContentView(R.layout.activity_main);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions must stay in step with FEEDS, because the titles come from there while
                // the feeds come from these cases. Position 0, and anything outside 1 to 3, gives
                // HOT.
                switch (position) {
                    case 1:
                        return FragComicListNew.newInstance("NEW");
                    case 2:
                        return FragComicListTop.newInstance("TOP");
                    case 3:
                        return FragComicListHotAA.newInstance("HOTAA");
                    default:
                        return FragComicListHot.newInstance("HOT");
                }
            }

            @Override
            public int getCount() {
                // Four pages, positions 0 to 3.
                return FEEDS.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return FEEDS[position];
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item has no id, and onOptionsItemSelected never checks which item was chosen.
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    @Override
    public void onFragmentInteraction(String id) {
    }
}
