/*
 * Shows a five-page music browser (search, songs, artists, albums, folders) in a ViewPager linked
 * to the activity's shared tab layout. If no sound files are known and MusicSearch has not
 * finished, it shows an empty-state message and a progress dialog instead. onSuccess later closes
 * the dialog and builds the pager on the UI thread. Pages 2 to 4 report opened items through the
 * adapter's open callback, which stores each name as that page's title. Those titles drive the
 * action bar title, the drawer indicator and back handling. The static artist and album values of
 * ArtistAlbumFolderFragment pick the page shown when the view is created or becomes visible.
 */
package brivadex.music.player.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import brivadex.music.player.JustMusicApplication;
import brivadex.music.player.R;
import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.interfaces.OnAdapterClickListener;
import brivadex.music.player.mediaplayer.MusicPlayerHelper;
import brivadex.music.player.utils.Constants;
import brivadex.music.player.utils.MusicSearch;

public class MyMusicFragment extends Fragment implements MusicSearch.OnSearchListener {
	private ViewPager viewPager;
	/**
	 * Page fragments are assigned in the adapter's getItem and stay null until the pager creates
	 * that page.
	 */
	private SearchFragment searchFragment;
	private SongsFragment soundFragment;
	private ArtistAlbumFolderFragment artistFragment;
	private ArtistAlbumFolderFragment folderFragment;
	private ArtistAlbumFolderFragment albumFragment;
	/**
	 * A non-empty title means that page shows an opened item. onBackPressed clears it back to an
	 * empty string.
	 */
	private CharSequence artistTitle, albumTitle, folderTitle;
	/**
	 * Passed to every page. Only the one-argument constructor sets it, so a fragment the framework
	 * rebuilds through the no-argument constructor has a null listener.
	 */
	private OnAdapterClickListener listener;
	/**
	 * Created only in the empty-state branch of onCreateView, so it stays null when the pager is
	 * built at once.
	 */
	private ProgressDialog pd;
	private TextView noSongs;

	public static MyMusicFragment newInstance(OnAdapterClickListener listener) {
		return new MyMusicFragment(listener);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps its fields, including listener and page references, when the
		// activity is recreated; only the view is rebuilt.
		setRetainInstance(true);
	}
	
	

	public MyMusicFragment() {
		super();
	}

	@SuppressLint("ValidFragment")
	public MyMusicFragment(OnAdapterClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void setUserVisibleHint(boolean isVisible) {
		super.setUserVisibleHint(isVisible);
		if (isVisible && viewPager != null) {
			if (!TextUtils.isEmpty(ArtistAlbumFolderFragment.artist)) {
				if (viewPager.getCurrentItem() == 2 && artistFragment != null) {
					artistFragment.setUserVisibleHint(true);
				} else {
					viewPager.setCurrentItem(2);
					MainActivity.tabLayout.setScrollPosition(2, 0f, true);
				}
			}
			if (!TextUtils.isEmpty(ArtistAlbumFolderFragment.album)) {
				if (viewPager.getCurrentItem() == 3 && albumFragment != null) {
					albumFragment.setUserVisibleHint(true);
				} else {
					viewPager.setCurrentItem(3);
					MainActivity.tabLayout.setScrollPosition(3, 0f, true);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.online_fragment, null);
		((MainActivity) getActivity()).getSupportActionBar().setTitle(
				getString(R.string.my_music));
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		// A limit of 5 exceeds the four other pages, so no page is torn down while the user
		// swipes.
		viewPager.setOffscreenPageLimit(5);
		noSongs = (TextView) view.findViewById(R.id.noSongs);
		int numberTheme = JustMusicApplication.getNumberTheme();
		noSongs.setTextColor(getResources().getColor(
				Constants.TEXT_COLOR[numberTheme]));
		MusicSearch.setListener(this);
		// If the list is empty but the search has finished, the else branch still builds the
		// pager, which then shows empty pages.
		if (MusicPlayerHelper.getSoundFiles().size() == 0
				&& !MusicSearch.isFinished()) {
			noSongs.setVisibility(View.VISIBLE);
			viewPager.setVisibility(View.GONE);
			MainActivity.tabLayout.setVisibility(View.GONE);
			pd = new ProgressDialog(getActivity(),
					Constants.PROGRESS_DIALOG_THEME[numberTheme]);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setIndeterminate(true);
			// Null formats hide the number and percent labels under the horizontal bar.
			pd.setProgressNumberFormat(null);
			pd.setProgressPercentFormat(null);
			pd.setMessage(getString(R.string.loadingFromSD));
			pd.show();
			String s = getString(R.string.myMusicEmpty);
			SpannableString content = new SpannableString(s + "\n"
					+ getString(R.string.myMusicEmpty1));
			// The bold span covers only the first string, e.g. indices 0 to s.length(); the line
			// after the newline stays normal weight.
			StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
			content.setSpan(boldSpan, 0, s.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			noSongs.setText(content);
		} else {
			initViewPager();
		}
		// This runs whether or not the empty state hid the pager, so the page choice is already
		// set once initViewPager attaches the adapter.
		if (!TextUtils.isEmpty(ArtistAlbumFolderFragment.artist)) {
			if (viewPager.getCurrentItem() == 2 && artistFragment != null) {
				artistFragment.setUserVisibleHint(true);
			} else {
				viewPager.setCurrentItem(2);
				MainActivity.tabLayout.setScrollPosition(2, 0f, true);
			}
		}
		if (!TextUtils.isEmpty(ArtistAlbumFolderFragment.album)) {
			if (viewPager.getCurrentItem() == 3 && albumFragment != null) {
				albumFragment.setUserVisibleHint(true);
			} else {
				viewPager.setCurrentItem(3);
				MainActivity.tabLayout.setScrollPosition(3, 0f, true);
			}
		}
		return view;
	}

	/**
	 * The scan's dialog belongs to this view's activity, so it closes with the view; a new view
	 * shows its own while the scan still runs.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (pd != null) pd.dismiss();
	}

	public void sort() {
		if (soundFragment != null) {
			soundFragment.sort();
		}
		if (albumFragment != null) {
			albumFragment.sort();
		}
		if (artistFragment != null) {
			artistFragment.sort();
		}
		if (folderFragment != null) {
			folderFragment.sort();
		}
	}

	public void initViewPager() {
		// This guard makes a call before onCreateView, such as an early onSuccess, do nothing.
		// Each later call installs a fresh adapter.
		if(viewPager!=null&&noSongs!=null){
		noSongs.setVisibility(View.GONE);
		viewPager.setVisibility(View.VISIBLE);
		MainActivity.tabLayout.setVisibility(View.VISIBLE);
		// Screens smaller than the large size class get scrollable tabs so all five titles fit.
		// Larger screens keep the layout's tab mode.
		if (getActivity().getResources() != null
				&& (getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
			MainActivity.tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		}
	
		viewPager.setAdapter(new TabFragmentPagerAdapter(
				getChildFragmentManager(), listener));
		viewPager.setOffscreenPageLimit(5);
		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
						// The title follows the page being scrolled. Page 2 with artistTitle "X"
						// shows "X" and hides the drawer indicator. Any page without an opened
						// item restores the default title and the indicator.
						if (!TextUtils.isEmpty(artistTitle) && position == 2) {
							((MainActivity) getActivity())
									.getSupportActionBar().setTitle(artistTitle);
							MainActivity.mDrawerToggle
									.setDrawerIndicatorEnabled(false);
						} else if (!TextUtils.isEmpty(albumTitle) && position == 3) {
							((MainActivity) getActivity())
									.getSupportActionBar().setTitle(albumTitle);
							MainActivity.mDrawerToggle
									.setDrawerIndicatorEnabled(false);
						} else if (!TextUtils.isEmpty(folderTitle) && position == 4) {
							((MainActivity) getActivity())
									.getSupportActionBar().setTitle(folderTitle);
							MainActivity.mDrawerToggle
									.setDrawerIndicatorEnabled(false);
						} else {
							((MainActivity) getActivity())
									.getSupportActionBar()
									.setTitle(getString(R.string.my_music));
							MainActivity.mDrawerToggle
									.setDrawerIndicatorEnabled(true);
						}
					}

					@Override
					public void onPageSelected(int position) {

					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
		// This applies only when MainActivity.position is 0. It opens on songs (page 1), or on
		// search (page 0) when a query exists. setupWithViewPager comes before setScrollPosition
		// so the scroll acts on the rebuilt tabs.
		if (MainActivity.position == 0) {
			if (TextUtils.isEmpty(SearchFragment.query)) {
				viewPager.setCurrentItem(1);
				MainActivity.tabLayout.setupWithViewPager(viewPager);
				MainActivity.tabLayout.setScrollPosition(1, 0f, true);
			} else {
				viewPager.setCurrentItem(0);
				MainActivity.tabLayout.setupWithViewPager(viewPager);
				MainActivity.tabLayout.setScrollPosition(0, 0f, true);
			}
		}
		}
	}

	@Override
	public void onSuccess() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (pd != null) {
						pd.dismiss();
					}
					initViewPager();
				}
			});
		}
	}

	/**
	 * If search is not the current page it switches to page 0. If it already is, the search page
	 * is told again that it is visible.
	 */
	public void search() {
		if (viewPager.getCurrentItem() != 0) {
			viewPager.setCurrentItem(0);
		} else {
			if (searchFragment != null) {
				searchFragment.setUserVisibleHint(true);
			}
		}
	}

	/**
	 * Returns false when back was used to close an opened item on the current page. For example,
	 * page 3 with albumTitle "X" calls albumFragment.onBackPressed, clears the title, restores the
	 * default title and returns false. Pages 0 and 1, or an empty title, return true.
	 */
	public boolean onBackPressed() {
		if (viewPager != null) {
			if (viewPager.getCurrentItem() == 2
					&& !TextUtils.isEmpty(artistTitle)) {
				artistFragment.onBackPressed();
				artistTitle = "";
				((MainActivity) getActivity()).getSupportActionBar().setTitle(
						getString(R.string.my_music));
				MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
				return false;
			} else if (viewPager.getCurrentItem() == 3
					&& !TextUtils.isEmpty(albumTitle)) {
				albumFragment.onBackPressed();
				albumTitle = "";
				((MainActivity) getActivity()).getSupportActionBar().setTitle(
						getString(R.string.my_music));
				MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
				return false;
			} else if (viewPager.getCurrentItem() == 4
					&& !TextUtils.isEmpty(folderTitle)) {
				folderFragment.onBackPressed();
				folderTitle = "";
				((MainActivity) getActivity()).getSupportActionBar().setTitle(
						getString(R.string.my_music));
				MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
				return false;
			} 
		}
		return true;
	}

	/**
	 * Inner class, so getItem and open write straight into the outer fragment's page fields and
	 * titles.
	 */
	public class TabFragmentPagerAdapter extends FragmentPagerAdapter implements
			ArtistAlbumFolderFragment.ArtistAlbumListener {
		private final OnAdapterClickListener listener;

		public TabFragmentPagerAdapter(FragmentManager fm,
				OnAdapterClickListener listener) {
			super(fm);
			this.listener = listener;
		}

		@Override
		public int getCount() {
			// Position 1 has no case of its own and falls to default in both getItem and
			// getPageTitle, giving the songs page.
			return 5;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f;
			// Each created page is stored in its outer field as well as returned, so sort, search
			// and back handling can reach it.
			switch (position) {
			case 0:
				f = searchFragment = SearchFragment.newInstance(listener, false);
				break;
			case 2:
				// type 0: artists
				f = artistFragment = ArtistAlbumFolderFragment.newInstance(ArtistAlbumFolderFragment.ARTIST,
						listener, this);
				break;
			case 3:
				// type 1: albums
				f = albumFragment = ArtistAlbumFolderFragment.newInstance(ArtistAlbumFolderFragment.ALBUM,
						listener, this);
				break;
			case 4:
				// type 2: folders
				f = folderFragment = ArtistAlbumFolderFragment.newInstance(ArtistAlbumFolderFragment.FOLDER,
						listener, this);
				break;
			default:
				f = soundFragment = SongsFragment.newInstance(listener);
				break;
			}
			return f;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String s;
			switch (position) {
			case 0:
				s = getString(R.string.global_search);
				break;
			case 2:
				s = getString(R.string.artists);
				break;
			case 3:
				s = getString(R.string.albums);
				break;
			case 4:
				s = getString(R.string.folders);
				break;
			default:
				s = getString(R.string.songs);
				break;
			}
			return s;
		}

		/**
		 * Type 0, 1 and 2 store the opened name as artistTitle, albumTitle and folderTitle, the
		 * titles of pages 2, 3 and 4. A non-empty title marks that page as showing an opened item.
		 */
		@Override
		public void open(String name, int type) {
			switch (type) {
			case ArtistAlbumFolderFragment.ARTIST:
				artistTitle = name;
				break;
			case ArtistAlbumFolderFragment.ALBUM:
				albumTitle = name;
				break;
			case ArtistAlbumFolderFragment.FOLDER:
				folderTitle = name;
				break;
			default:
				break;
			}
			((MainActivity) getActivity()).getSupportActionBar().setTitle(name);
			MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);
		}

		/**
		 * Left empty so no page is ever removed; the searchFragment, soundFragment, artistFragment,
		 * albumFragment and folderFragment fields keep pointing at the fragments created once.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public void hided() {
			if (artistFragment != null) {
				artistFragment.hided();
			}
			if (albumFragment != null) {
				albumFragment.hided();
			}
			if (folderFragment != null) {
				folderFragment.hided();
			}
			if (soundFragment != null) {
				soundFragment.hided();
			}
		}
	}

	public void songUpdated() {
		// Pages are notified in a fixed order. The first exception, for example from a page not
		// yet created, is swallowed, and the pages after it are skipped.
		try {
			soundFragment.songUpdated();
			artistFragment.songUpdated();
			albumFragment.songUpdated();
			folderFragment.songUpdated();
		} catch (Exception e) {
		}
	}
}
