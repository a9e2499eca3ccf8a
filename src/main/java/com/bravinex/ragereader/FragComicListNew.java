/*
 * Shows one comic feed as a list read from the local database, with pull-to-refresh, a refresh
 * button and, for the NEW feed, fetching of an older page when the list is scrolled to its end.
 * The feed name comes from newInstance or, if it is empty, from the class name in onResume.
 * onCreateView builds the views and does a first cached load. refreshTheseComics builds a feed URL
 * and starts an AsyncTaskActivity that is given this fragment. loadCachedComics re-reads the
 * database into listArticles and a new ComicListAdapter. sLoadAfterGUID and isLoading tie a
 * scroll-triggered fetch to the cached load that repositions the list and clears them.
 */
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
import com.bravinex.ragereader.utils.Common;
import com.bravinex.ragereader.utils.DateUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class FragComicListNew extends ListFragment implements AbsListView.OnItemClickListener  {

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	/**
	 * The feed of this instance, set by newInstance.
	 */
	private String fragName = "";
    /**
     * Time in milliseconds when loadCachedComics last started; it is private and only written in
     * this class.
     */
    private long lastLoadTime;
    /**
     * Never assigned in this class, so onCreateView hands the list view a null adapter until
     * loadCachedComics calls setListAdapter.
     */
    private ListAdapter mAdapter;
    private AbsListView mListView;

	/**
	 * Each cached load replaces this list. Click positions and the end-of-list test index into it,
	 * so it must be the same list the adapter shows.
	 */
	private List<Article> listArticles = new ArrayList<Article>();

	SwipeRefreshLayout swipeLayout;

	TextView txtRefresh, txtRefreshDate;
	ImageView btnClick;
	AdView adView;

	/**
	 * Set when a scroll to the end starts a page fetch, and cleared by the cached load that
	 * consumes sLoadAfterGUID; while it is true, further end-of-list scrolls start nothing.
	 */
	public boolean isLoading = false;
	public int iArticleCount = 0;
	private OnFragmentInteractionListener mListener;
	private String mParam1;
	private String mParam2;

	/**
	 * GUID of the last row when an older page is requested, passed to the URL builder; an empty
	 * value means a plain refresh.
	 */
	private String sLoadAfterGUID = "";
	/**
	 * Page size passed to the URL builder; the value 25 is also written into the selection offset
	 * in loadCachedComics.
	 */
	private String sLoadCount = "25";

	/**
	 * Besides storing the argument, this sets the new instance's feed name.
	 */
	public static FragComicListNew newInstance(String param1) {
		FragComicListNew fragment = new FragComicListNew();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		fragment.setArguments(args);
		fragment.fragName = param1;
		return fragment;
	}

	@Override
	public void onResume() {
		// A fragment built through the no-argument constructor has an empty fragName, so the name
		// is derived from the runtime class name.
		if (fragName.equalsIgnoreCase("")){
			String fragNameOverride = "";
			String myName = this.getClass().getName();
			if (myName.contains("FragComicListNew")){
				fragNameOverride = "NEW";
			}
			if (myName.contains("FragComicListTop")){
				fragNameOverride = "TOP";
			}
			if (myName.contains("FragComicListHot")){
				fragNameOverride = "HOT";
			}
			// This test comes after the HOT test because any name containing FragComicListHotAA
			// also contains FragComicListHot, so the order lets HOTAA win.
			if (myName.contains("FragComicListHotAA")){
				fragNameOverride = "HOTAA";
			}
			fragName = fragNameOverride;
		}
        loadCachedComics();
		// Restores the first visible row saved when an item was opened, so returning from
		// ComicView keeps the scroll position.
		mListView.setSelection(iItemClicked);
		super.onResume();
	}

	private List<Article> getModel(List<Article> list) {
        return loadComics(list);
	}

    /**
     * Clears listArticles first, so if the database read fails the list stays empty. The finally
     * block stops the swipe spinner whether or not the load succeeded.
     */
    public void loadCachedComics() {
        try {
            Log.d("NEW","loadcached");
            listArticles = new ArrayList<Article>();
            Log.d("NEW","loadcached OK");
            try {
                lastLoadTime = System.currentTimeMillis();
                DbAdapter dba = new DbAdapter(getActivity());
                dba.openToRead();
                listArticles = dba.getComicList(fragName);
                String dateRefreshed = dba.getFeedUpdatedDate(fragName);
                dba.close();

                final ComicListAdapter adapter = new ComicListAdapter(this.getActivity(),listArticles, "NEW");
                setListAdapter(adapter);
                // A pending GUID means this load follows a scroll-triggered fetch. With 60 rows
                // the selection becomes 60 - 1 - 25 - 5 = 29, near the end of the previous page;
                // then the flags are reset so scrolling can ask for another page.
                if (sLoadAfterGUID != ""){
                    mListView.setSelection(listArticles.size() - 1 - 25 - 5);
                    isLoading = false;
                    sLoadAfterGUID = "";
                }
                adapter.notifyDataSetChanged();
                txtRefresh.setVisibility(View.GONE);
                iArticleCount = listArticles.size();
                // An empty date is shown as empty instead of being formatted.
                if (!dateRefreshed.equalsIgnoreCase("")) {
                    dateRefreshed = DateUtils.getNiceDate(dateRefreshed);
                }
                txtRefreshDate.setText(dateRefreshed);

            } catch (Exception e1) {
                Log.e("loadCachedComics", "something happened", e1);
            }
        } catch (Exception e) {
            Log.e("loadCachedComics", e.getMessage() + "");
        } finally {
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(false);
            }

        }

    }
	/**
	 * Returns the list it was given; the new ArrayList is replaced before it is used.
	 */
	private List<Article> loadComics(List<Article> list) {

		List<Article> listComics = new ArrayList<Article>();

        listComics = list;
		return listComics;
	}


	public FragComicListNew() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mParam1 only mirrors the argument; the loads use fragName.
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
		}

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Swiping to this tab in a pager reloads from the database, so it shows the current stored
		// rows.
		if (isVisibleToUser) {
			// fragment is now visible
			try {
				loadCachedComics();
			} catch (Exception e) {
				Log.e("Visible hint ", "" + e.getMessage());
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Replaces the listener that onCreateView set, because a list view holds one item-click
		// listener. It passes both the GUID and the Article to ComicView.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
				Intent intent = new Intent(getActivity(), ComicView.class);
				String sGUID = listArticles.get(position).getGuid();
				intent.putExtra("GUID", sGUID);
				intent.putExtra("ARTICLE", listArticles.get(position));
				// Stores the first visible row, not the clicked row, for onResume to restore.
				rememberItem(mListView.getFirstVisiblePosition());
				startActivity(intent);
			}
		});

	}

    private int iItemClicked = 0;
    private void rememberItem(int iItem){
        iItemClicked = iItem;
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_item, container, false);

		// Set the adapter
		mListView = (AbsListView) view.findViewById(android.R.id.list);
		((AdapterView<ListAdapter>) mListView).setAdapter(mAdapter);

		// Set OnItemClickListener so we can be notified on item clicks
		mListView.setOnItemClickListener(this);

		txtRefreshDate = (TextView) view.findViewById(R.id.txtRefreshDate);
		txtRefresh = (TextView) view.findViewById(R.id.txtRefresh);
		btnClick = (ImageView) view.findViewById(R.id.btnStart);
		btnClick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                refreshTheseComics();
			}
		});

		// On first creation swipeLayout is not yet found, which is why loadCachedComics checks it
		// for null.
		loadCachedComics();


		swipeLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_container);

		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {

                refreshTheseComics();
			}

		});
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
        // Stays disabled until onScroll reports that row 0 is visible, so a pull in the middle of
        // the list scrolls instead of refreshing.
        swipeLayout.setEnabled(false);


		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public int currentVisibleItemCount;
			public int currentScrollState;
			public int currentFirstVisibleItem;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				this.currentScrollState = scrollState;
				// Runs only on scroll-state changes, using the position that onScroll last
				// recorded.
				this.isScrollCompleted();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				this.currentFirstVisibleItem = firstVisibleItem;
				this.currentVisibleItemCount = visibleItemCount;

                if (firstVisibleItem == 0){ swipeLayout.setEnabled(true); }else { swipeLayout.setEnabled(false);  }

			}

			private void isScrollCompleted() {
				if (fragName == "NEW") { 		//Look for load more only in New tab
					if (this.currentVisibleItemCount > 0 && this.currentScrollState == SCROLL_STATE_IDLE) {
						// For example, first visible 20 plus 6 visible against 26 rows gives 26 >=
						// 26, so the last row is on screen.
						if (currentFirstVisibleItem + currentVisibleItemCount >= listArticles.size()) {
							try {
								Log.d("Need more","currentFirstVisibleItem: " + currentFirstVisibleItem + " currentVisibleItemCount: " + currentVisibleItemCount + " list: " + listArticles.size());
								if (!isLoading) {
									// The last row's GUID anchors the request for the next page.
									sLoadAfterGUID = listArticles.get(listArticles.size() - 1).getGuid();
									isLoading = true;
                                    refreshTheseComics();
								}
							} catch (Exception e) {
								Log.e("isScrollComp, error:", "" + e.getMessage());
							}
						}
					}
				}
			}
		});

			// Look up the AdView as a resource and load a request.
		adView = (AdView) view.findViewById(R.id.adView);
			// The emulator and one listed device receive test ads.
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.addTestDevice("3B9DBB09FAB7388F82A3A1A44EB01393")
					.build();
			adView.loadAd(adRequest);

			return view;
	}

    /**
     * Builds the URL from the feed name, the load-after GUID (empty for a full refresh) and the
     * page size, then shows the loading label and runs the task. getActivity must be non-null, so
     * this only works while the fragment is attached.
     */
    private void refreshTheseComics(){
        String sURL = Common.getURLforFrag(fragName,sLoadAfterGUID, sLoadCount);
        AsyncTaskActivity aTask = new AsyncTaskActivity(getActivity().getApplicationContext(),FragComicListNew.this, fragName, sURL);
        txtRefresh.setVisibility(View.VISIBLE);
        aTask.execute();
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the host activity does not implement the interface, attaching fails with a
			// ClassCastException that names the host.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * Does nothing, because onActivityCreated installs the listener that actually handles clicks.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void setEmptyText(CharSequence emptyText) {
		// With no empty view set, the instanceof test fails and the text is dropped.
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
