/*
 * Lists the cached comics of one feed, by default TOP, from the local database, with a refresh
 * button, pull-to-refresh when the list is at its top, and a banner ad. The feed name is set by
 * newInstance or, when it is empty, inferred from the class name in onResume. Refreshes build a
 * feed URL and hand it, with this fragment, to an AsyncTaskActivity. loadCachedComics rebuilds
 * listArticles and the adapter from the database. Opening a row saves the scroll position, and
 * onResume restores it after reloading.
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
import com.bravinex.ragereader.dummy.DummyContent;
import com.bravinex.ragereader.utils.Common;
import com.bravinex.ragereader.utils.DateUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class FragComicListTop extends ListFragment implements AbsListView.OnItemClickListener  {

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	/**
	 * The feed of this instance, set by newInstance.
	 */
	private String fragName = "";
    /**
     * Written at the start of every cached load; it is private and not read in this class.
     */
    private long lastLoadTime;
    /**
     * Never assigned in this class, so the list view starts with a null adapter until
     * setListAdapter runs in loadCachedComics.
     */
    private ListAdapter mAdapter;
    private AbsListView mListView;

	/**
	 * Package-visible and replaced on every cached load. The click handler and the scroll test
	 * index into it, so it must match the adapter's rows.
	 */
	List<Article> listArticles = new ArrayList<Article>();

	SwipeRefreshLayout swipeLayout;

	TextView txtRefresh, txtRefreshDate;
	ImageView btnClick;
	AdView adView;

	/**
	 * Blocks further page fetches while one is pending; the cached load that consumes
	 * sLoadAfterGUID resets it.
	 */
	public boolean isLoading = false;
	public int iArticleCount = 0;
	private OnFragmentInteractionListener mListener;
	private String mParam1;
	private String mParam2;

	/**
	 * Last row's GUID for a page fetch, or empty for a full refresh.
	 */
	private String sLoadAfterGUID = "";
	/**
	 * Page size for the URL builder; the same 25 appears in the selection offset.
	 */
	private String sLoadCount = "25";

	/**
	 * Stores the argument and also sets the new instance's feed name.
	 */
	public static FragComicListTop newInstance(String param1) {
		FragComicListTop fragment = new FragComicListTop();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		fragment.setArguments(args);
		fragment.fragName = param1;
		return fragment;
	}

	@Override
	public void onResume() {
        // Without newInstance, as with the no-argument constructor, fragName is empty and is taken
        // from the class name.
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
            // Must stay after the HOT check: FragComicListHotAA contains FragComicListHot, and the
            // later assignment decides.
            if (myName.contains("FragComicListHotAA")){
                fragNameOverride = "HOTAA";
            }
            fragName = fragNameOverride;
        }
        loadCachedComics();
        // Puts back the first visible row recorded by rememberItem before ComicView was opened.
        mListView.setSelection(iItemClicked);
        super.onResume();
	}

	private List<Article> getModel(List<Article> list) {
        return loadComics(list);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When a pager shows this tab, it reloads from the database so the list reflects current
		// stored rows.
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
		// Overrides the listener set in onCreateView, since a list view keeps one click listener.
		// It sends ComicView the GUID and the Article at that position of listArticles.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
			                        long id) {
				Intent intent = new Intent(getActivity(), ComicView.class);
				String sGUID = listArticles.get(position).getGuid();
				intent.putExtra("GUID", sGUID);
				intent.putExtra("ARTICLE", listArticles.get(position));
				// Saves the top visible row, not the clicked position, for onResume.
				rememberItem(mListView.getFirstVisiblePosition());
				startActivity(intent);
			}
		});

	}
    /**
     * Empties listArticles before the read, so a database failure leaves an empty list. Unlike the
     * NEW variant, it does not update iArticleCount. The finally block stops the swipe spinner in
     * every outcome.
     */
    public void loadCachedComics() {
        try {
            Log.d("TOP","loadcached");
            listArticles = new ArrayList<Article>();
            Log.d("TOP","loadcached OK");
            try {
                lastLoadTime = System.currentTimeMillis();
                DbAdapter dba = new DbAdapter(getActivity());
                dba.openToRead();
                listArticles = dba.getComicList(fragName);
                String dateRefreshed = dba.getFeedUpdatedDate(fragName);
                dba.close();

                final ComicListAdapter adapter = new ComicListAdapter(this.getActivity(),listArticles, "TOP");
                setListAdapter(adapter);
                // A non-empty GUID marks the load after a page fetch. With 60 rows the selection
                // is 60 - 1 - 25 - 5 = 29, then the fetch flags reset.
                if (sLoadAfterGUID != ""){
                    mListView.setSelection(listArticles.size() - 1 - 25 - 5);
                    isLoading = false;
                    sLoadAfterGUID = "";
                }
                adapter.notifyDataSetChanged();
                txtRefresh.setVisibility(View.GONE);
                // An empty stored date is shown as empty and not formatted.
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
	 * Gives back the list passed in; the new ArrayList is overwritten before use.
	 */
	private List<Article> loadComics(List<Article> list) {

		List<Article> listComics = new ArrayList<Article>();

		listComics = list;

		return listComics;
	}


	public FragComicListTop() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			// mParam1 keeps the argument, but loads read fragName.
			mParam1 = getArguments().getString(ARG_PARAM1);
		}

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

		txtRefresh = (TextView) view.findViewById(R.id.txtRefresh);
		txtRefreshDate = (TextView) view.findViewById(R.id.txtRefreshDate);
		btnClick = (ImageView) view.findViewById(R.id.btnStart);
		btnClick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                refreshTheseComics();
			}
		});
		// Runs before swipeLayout is looked up, so on first creation the null check in
		// loadCachedComics skips the spinner.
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
        // Enabled only while onScroll sees row 0 at the top, so pulling mid-list scrolls normally.
        swipeLayout.setEnabled(false);


		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public int currentVisibleItemCount;
			public int currentScrollState;
			public int currentFirstVisibleItem;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				this.currentScrollState = scrollState;
				// State changes trigger the end-of-list check, using the position that onScroll
				// last stored.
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
				// The page-fetch branch only runs when fragName is NEW.
				if (fragName == "NEW") { 		//Look for load more only in New tab
					if (this.currentVisibleItemCount > 0 && this.currentScrollState == SCROLL_STATE_IDLE) {
						// For example, rows 20 to 25 visible in a 26-row list give 20 + 6 >= 26,
						// so the end is reached.
						if (currentFirstVisibleItem + currentVisibleItemCount >= listArticles.size()) {
							try {
								Log.d("Need more","currentFirstVisibleItem: " + currentFirstVisibleItem + " currentVisibleItemCount: " + currentVisibleItemCount + " list: " + listArticles.size());
								if (!isLoading) {
									// The last row's GUID tells the URL builder where the next
									// page starts.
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
			// The emulator and one listed device get test ads.
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.addTestDevice("3B9DBB09FAB7388F82A3A1A44EB01393")
					.build();
			adView.loadAd(adRequest);

			return view;
	}

    /**
     * Combines the feed name, the load-after GUID and the page size into a URL, shows the loading
     * label and starts the task. It uses getActivity, so it must run while the fragment is
     * attached.
     */
    private void refreshTheseComics(){
        String sURL = Common.getURLforFrag(fragName,sLoadAfterGUID,sLoadCount);
        AsyncTaskActivity aTask = new AsyncTaskActivity(getActivity().getApplicationContext(),FragComicListTop.this, fragName, sURL);
        txtRefresh.setVisibility(View.VISIBLE);
        aTask.execute();
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Attaching to a host without OnFragmentInteractionListener throws a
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list view uses the listener from onActivityCreated instead of this one. If called
		// with a host listener present, this method notifies the host and opens ComicView with the
		// id from DummyContent.ITEMS at that position.
		if (mListener != null) {
			// Notify the active callbacks interface (the activity, if the
			// fragment is attached to one) that an item has been selected.
			mListener.onFragmentInteraction(DummyContent.ITEMS.get(position).id);
			Intent intent = new Intent(getActivity(), ComicView.class);
			intent.putExtra("GUID", DummyContent.ITEMS.get(position).id);
            rememberItem(mListView.getFirstVisiblePosition());
			startActivity(intent);
		}
	}


	@Override
	public void setEmptyText(CharSequence emptyText) {
		// With no empty view set, the instanceof test fails and nothing is shown.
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
