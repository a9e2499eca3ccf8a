package com.bravinex.ragereader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bravinex.ragereader.adapter.ComicListAdapter;
import com.bravinex.ragereader.db.DbAdapter;
import com.bravinex.ragereader.dummy.DummyContent;
import com.bravinex.ragereader.utils.Common;
import com.bravinex.ragereader.utils.DateUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link FragComicListHotAA.OnFragmentInteractionListener}
 * interface.
 */
public class FragComicListHotAA extends ListFragment implements AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String fragName = "";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    SwipeRefreshLayout swipeLayout;
    private long lastLoadTime;

    private ListAdapter mAdapter;


    TextView txtRefresh;
    TextView txtRefreshDate;
    ImageView btnClick;

    List<Article> listArticles = new ArrayList<Article>();
    public boolean isLoading = false;
    public int iArticleCount = 0;
    /**
     * Holds the GUID of the last loaded article while a further page is being fetched, and is
     * empty otherwise. loadCachedComics clears it once the appended page is shown.
     */
    private String sLoadAfterGUID = "";
    /**
     * This is the page size passed to the feed URL. The scroll-back offset of 25 in
     * loadCachedComics uses the same count.
     */
    private String sLoadCount = "25";

    /**
     * Holds the first visible row saved when an article is opened; onResume uses it to restore the
     * scroll position.
     */
    private int iItemClicked = 0;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    AdView adView ;

    /**
     * Stores the feed name both in the arguments and in the new instance's fragName. onCreate
     * copies only the argument into mParam1, while loading and refreshing read fragName.
     */
    public static FragComicListHotAA newInstance(String param1) {
        FragComicListHotAA fragment = new FragComicListHotAA();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);

        fragment.fragName = param1;
        return fragment;
    }

    @Override
    public void onResume() {
        // The class-name fallback runs only when no feed name has been set.
        if (fragName.equalsIgnoreCase("")){
            // derive the feed name from the class name when none was given
            String fragTarget = "";
            String myName = this.getClass().getName();
            if (myName.contains("FragComicListNew")){ fragTarget = "NEW"; }
            if (myName.contains("FragComicListTop")){ fragTarget = "TOP"; }
            if (myName.contains("FragComicListHot")){ fragTarget = "HOT"; }
            // This class name matches both "FragComicListHot" and "FragComicListHotAA". The HotAA
            // test must stay last so that "HOTAA" overwrites "HOT".
            if (myName.contains("FragComicListHotAA")){ fragTarget = "HOTAA"; }
            fragName = fragTarget;
        }

        loadCachedComics();
        // This runs after loadCachedComics, which installs a new adapter, so the list returns to
        // the row remembered before an article was opened.
        mListView.setSelection(iItemClicked);

        super.onResume();
    }

    private List<Article> getModel(List<Article> loadThisArticleSet) {
        List<Article> list = loadComics(loadThisArticleSet);
        return (list);
    }

    /* Load the cached comics of this feed from the DB and show them in the list,
     * together with the date the feed was last refreshed.
     * */
    public void loadCachedComics() {
        // Both catch blocks only log, so a DB or view failure never reaches the caller. The
        // finally block still stops the refresh spinner.
        try {
            Log.d("AA", "loadcached");
            listArticles = new ArrayList<Article>();
            Log.d("AA", "loadcached OK");
            try {
                lastLoadTime = System.currentTimeMillis();

                DbAdapter dba = new DbAdapter(getActivity());
                dba.openToRead();
                listArticles = dba.getComicList(fragName);
                String dateRefreshed = dba.getFeedUpdatedDate(fragName);
                dba.close();
                ComicListAdapter adapter = new ComicListAdapter(getActivity(), listArticles, "HOTAA");
                setListAdapter(adapter);

                if (sLoadAfterGUID != "") {
                    // a page was appended, scroll back near where it starts
                    int iPos = listArticles.size()-1;
                    // Example: with 50 rows after a page of 25 was appended, iPos = 49 - 25 - 5 =
                    // 19, a few rows above the first new article at 25. With fewer than 31 rows
                    // the result is negative.
                    iPos = iPos - 25 - 5;
                    mListView.setSelection(iPos);
                    // Clearing the flag only after the new page is shown keeps a second
                    // end-of-list scroll from requesting the same page again.
                    isLoading = false;
                    sLoadAfterGUID = "";
                }
                adapter.notifyDataSetChanged();

                // txtRefresh and txtRefreshDate are not null-checked. If this runs before
                // onCreateView, the exception is caught below and the date label is left unset.
                txtRefresh.setVisibility(View.GONE);
                // prep date for viewing
                if (!dateRefreshed.equalsIgnoreCase("")) {
                    dateRefreshed = DateUtils.getNiceDate(dateRefreshed);
                }

                txtRefreshDate.setText(dateRefreshed);

            }
            catch (Exception ex)
            {
                Log.e("loadCachedComics", "something happened", ex);
            }
        }
        catch (Exception ex)
        {
            Log.e("loadCachedComics", "" + ex.getMessage());
        }
        finally
        {
            // swipeLayout is still null on the call made from onCreateView, which happens before
            // it is looked up.
            if (swipeLayout != null){ swipeLayout.setRefreshing(false); }
        }
    }

    private List<Article> loadComics(List<Article> loadThisArticleSet) {

        List<Article> listComics = new ArrayList<Article>();
        // This returns the list that was passed in, not a copy, and the new ArrayList is
        // discarded.
        listComics = loadThisArticleSet;

        return listComics;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The cached list is reloaded only when the page becomes visible; hiding it does nothing.
        if (isVisibleToUser) {
            try {

                // we are on this active screen now, so refresh the comics from the DB
                 loadCachedComics();

            } catch (Exception ex) {
                Log.e("Visible hint ", "" + ex.getMessage());
            }

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // This replaces the listener set in onCreateView, so from here on a click opens the
        // article at that position in listArticles.
        mListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long index) {
                        /*
                        * This is how we get the GUID for the selected record
                        */
                        Intent i = new Intent(getActivity(), ComicView.class);
                        String sGUID = listArticles.get(position).getGuid();
                        i.putExtra("GUID", sGUID);
                        i.putExtra("ARTICLE", listArticles.get(position));
                        // Saves the first visible row rather than the clicked one, so the list
                        // returns to the same scroll offset.
                        rememberItem(mListView.getFirstVisiblePosition()); // update the index into the cached list, for reset after we return
                        startActivity(i);
                    }

                }
        );
    }
    private void rememberItem(int pos){
        iItemClicked = pos;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item, container, false);

        // Set the adapter
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        ((AdapterView<ListAdapter>) mListView).setAdapter(mAdapter);

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(this);

        txtRefresh = (TextView) view.findViewById(R.id.txtRefresh);
        txtRefreshDate = (TextView) view.findViewById(R.id.txtRefreshDate);
        btnClick = (ImageView) view.findViewById(R.id.btnStart);

        btnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // refresh the data for this screen
                // must be done asynchronously
                refreshTheseComics();
            }
        });

        // Runs before swipeLayout is assigned, so loadCachedComics skips stopping the spinner on
        // this call.
        loadCachedComics();

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                                             @Override
                                             public void onRefresh() {
                                                 refreshTheseComics();
                                             }
                                         }
        );

        swipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

// by default the swiping function should NOT be enabled
        swipeLayout.setEnabled(false);


        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public int currentScrollState, currentFirstVisibleItem, currentVisibleItemCount;

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
                isScrollCompleted();
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //get the current visible info we need
                currentFirstVisibleItem = firstVisibleItem;
                currentVisibleItemCount = visibleItemCount;

                // pull to refresh only while the list is at its top
                if (currentFirstVisibleItem == 0) {
                    swipeLayout.setEnabled(true);
                } else {
                    swipeLayout.setEnabled(false);
                }
            }

            private void isScrollCompleted() {

                // only the NEW list loads further pages
                if (fragName == "NEW") {
                    if (this.currentVisibleItemCount > 0 && this.currentScrollState == SCROLL_STATE_IDLE) {
// if this view's last visible item == the end of the list, reload with append
                        if (this.currentFirstVisibleItem + this.currentVisibleItemCount >= listArticles.size()) {
                            try {
                                Log.d("Need more", "currentFirstVisibleItem: " + currentFirstVisibleItem + " currentVisibleItemCount: " + currentVisibleItemCount + " list: " + listArticles.size());
                                if (!isLoading) {
                                    sLoadAfterGUID = listArticles.get(listArticles.size() - 1).getGuid();
                                    isLoading = true;
                                    refreshTheseComics();
                                }
                            } catch (Exception ex) {
                                Log.e("isScrollComp, error:", "" + ex.getMessage());
                            }
                        }
                    }
                }
            }
        });

        adView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("YOUR_TEST_DEVICE_ID").build();
        adView.loadAd(adRequest);

        return view;
    }

    private void refreshTheseComics() {

        String sURL = Common.getURLforFrag(fragName, sLoadAfterGUID, sLoadCount);
        // getActivity() must be non-null here, so a refresh can only start while the fragment is
        // attached.
        AsyncTaskActivity aTask = new AsyncTaskActivity(this.getActivity().getApplicationContext(), FragComicListHotAA.this, fragName, sURL);
        // Stays visible until loadCachedComics hides it after the reload.
        txtRefresh.setVisibility(View.VISIBLE);
        aTask.execute();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // onDetach clears mListener, which is why onItemClick checks it for null.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onFragmentInteraction(DummyContent.ITEMS.get(position).id);

            // launch from here, using the info from the listener
            Intent i = new Intent(getActivity(), ComicView.class);
            i.putExtra("GUID", DummyContent.ITEMS.get(position).id);
            startActivity(i);
        }
    }

    /**
     * The default content for this Fragment has a TextView that is shown when
     * the list is empty. If you would like to change the text, call this method
     * to supply the text it should use.
     */
    @Override
    public void setEmptyText(CharSequence emptyText) {
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {

        public void onFragmentInteraction(String id);
    }

}
