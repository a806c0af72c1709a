/*
 * Shows, in one RecyclerView, either a two-column grid of all playlists or the song list of one
 * chosen playlist, and the field id decides which (-1 means the grid). Tapping a playlist loads
 * its songs through the sound DAO and hides the add button, and a back press resets id and
 * rebuilds the grid. The add button opens a dialog that inserts a new playlist through the
 * playlist DAO and then reloads the grid. The fragment registers itself as the music service's
 * player listener on resume and when it becomes visible, and it refreshes the adapter on track or
 * state changes by posting the work to the UI thread. When a query returns nothing, one of two
 * message views takes the list's place.
 */
package brivadex.music.player.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.LayoutManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import brivadex.music.player.JustMusicApplication;
import brivadex.music.player.R;
import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.adapters.PlaylistAdapter;
import brivadex.music.player.adapters.PlaylistSongAdapter;
import brivadex.music.player.db.factory.HelperFactory;
import brivadex.music.player.db.tables.Playlist;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.interfaces.MusicPlayerListener;
import brivadex.music.player.interfaces.OnAdapterClickListener;
import brivadex.music.player.utils.Constants;

public class PlaylistFragment extends BaseFragment implements
		PlaylistAdapter.OnLongClickListener,
		PlaylistAdapter.OnClickListener,
		PlaylistSongAdapter.OnSongDeleting,
		View.OnClickListener, MusicPlayerListener {
	private FloatingActionButton fab;
	/**
	 * Is -1 while the playlist grid is showing; any other value is the id of the playlist whose
	 * songs are listed. Because the instance is retained, the value outlives the view, and
	 * onCreateView uses it to pick which screen to rebuild.
	 */
	private int id = -1;
	/**
	 * Holds either a PlaylistAdapter for the grid or a PlaylistSongAdapter for one playlist's
	 * songs; several methods test it with instanceof to tell which screen is up.
	 */
	private RecyclerView.Adapter adapter;
	private int numberTheme;
	private TextView noSongs;

	private TextView noPlaylists;

	private RecyclerView mRecyclerView;
	/**
	 * The songs of the open playlist, replaced on every reload; the test-build button also walks
	 * this list.
	 */
	private List<Sound> sounds = new ArrayList<Sound>();
	private OnAdapterClickListener listener;
	private OnClickListener clickListener;

	/**
	 * Android needs a public no-argument constructor to recreate the fragment; after that path,
	 * clickListener and listener are null.
	 */
	public PlaylistFragment() {
	}

	/**
	 * The lint check is suppressed because this constructor takes arguments; newInstance is its
	 * only caller here.
	 */
	@SuppressLint("ValidFragment")
	public PlaylistFragment(OnClickListener clickListener,
			OnAdapterClickListener listener) {
		this.clickListener = clickListener;
		this.listener = listener;
	}

	/**
	 * Acts only while a playlist's songs are showing; in grid mode the call does nothing.
	 */
	@Override
	public void clearAll() {
		if (adapter instanceof PlaylistSongAdapter)
			((PlaylistSongAdapter) adapter).clearAll();
	}

	/**
	 * Reloads the songs of playlist id and shows either the list or the no-songs message. If the
	 * DAO throws, sounds keeps the empty list set first, so the no-songs message appears. It is
	 * also called from onCreateView and onResume to restore an open playlist.
	 */
	@Override
	public void deleted() {
		fab.setVisibility(View.GONE);
		LayoutManager manager = mRecyclerView.getLayoutManager();
		sounds = new ArrayList<Sound>();
		try {
			sounds = HelperFactory.getHelper().getSoundDao()
					.getSoundsFromPlaylist(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (sounds.size() == 0) {
			noSongs.setVisibility(View.VISIBLE);
			mRecyclerView.setVisibility(View.GONE);
			noPlaylists.setVisibility(View.GONE);
		} else {
			noSongs.setVisibility(View.GONE);
			mRecyclerView.setVisibility(View.VISIBLE);
			noPlaylists.setVisibility(View.GONE);
			adapter = new PlaylistSongAdapter(getActivity(), sounds, this,
					listener);
			mRecyclerView.setAdapter(adapter);
			// A grid manager is left over from the playlist view and cannot show the song list, and a
			// new view has none, so either gets a linear one; any other manager is reattached as is.
			if (manager == null || manager instanceof GridLayoutManager) {
				mRecyclerView.setLayoutManager(new LinearLayoutManager(
						getActivity()));
			} else
				mRecyclerView.setLayoutManager(manager);
		}

	}

	/**
	 * Returns false when it handled the press itself by going from a playlist's songs back to the
	 * grid, and true to let the caller handle it. Example: with id 5, id becomes -1, the grid is
	 * rebuilt, the title is reset and false is returned.
	 */
	public boolean onBackPressed() {
		if (id != -1) {
			id = -1;
			initPlaylist();
			((MainActivity) getActivity()).getSupportActionBar().setTitle(
					getString(R.string.playlist));
			MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
			return false;
		}
		return true;
	}

	/**
	 * Handles the add button: opens a themed dialog that asks for a new playlist name.
	 */
	@Override
	public void onClick(View v) {

		final View view = View.inflate(getActivity(),
				R.layout.playlist_dialog, null);

		MaterialDialog.Builder builder = new MaterialDialog.Builder(
				getActivity())
				.title(R.string.addPlaylist).customView(view, true)
				.positiveText(R.string.create).negativeText(R.string.cancel)
				.autoDismiss(false)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						onDialogClick(dialog);
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						dialog.dismiss();
					}

					@Override
					public void onNeutral(MaterialDialog dialog) {
					}
				});

		// The colors are indexed by numberTheme, which onCreateView sets, so this relies on the
		// view having been created first.
		builder.backgroundColorRes(Constants.BACKGROUND_COLOR[numberTheme])
				.positiveColorRes(Constants.ACCENT_COLOR[numberTheme])
				.negativeColorRes(Constants.ACCENT_COLOR[numberTheme])
				.neutralColorRes(Constants.ACCENT_COLOR[numberTheme])
				.titleColor(
						getResources().getColor(Constants.TEXT_COLOR[numberTheme]))
				.show();

	}

	public static PlaylistFragment newInstance(OnClickListener clickListener,
			OnAdapterClickListener listener) {
		return new PlaylistFragment(clickListener,
				listener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The instance outlives configuration changes, so id, sounds and both listeners stay as
		// they were, and onCreateView rebuilds the same screen.
		setRetainInstance(true);
	}

	/**
	 * Creates a playlist from the typed name with an empty type and link. The dialog closes and
	 * the grid reloads only after the insert succeeds; an empty name or a failing insert shows a
	 * toast and leaves the dialog open.
	 */
	public void onDialogClick(MaterialDialog dialog) {
		EditText name = (EditText) dialog.getCustomView().findViewById(
				R.id.name);
		if (!TextUtils.isEmpty(name.getText().toString())) {
			String type = "";
			String link = "";
			Playlist playlist = new Playlist(name.getText().toString(), type,
					link);
			try {
				HelperFactory.getHelper().getPlaylistDAO().create(playlist);
				dialog.dismiss();
				initPlaylist();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG)
						.show();
			}

		} else
			Toast.makeText(getActivity(), R.string.emptyName,
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * Switches the list into grid mode: it shows the add button, sets a two-column grid and loads
	 * every playlist. A failed query leaves playlists null, so the no-playlists message is shown.
	 */
	private void initPlaylist() {
		fab.setVisibility(View.VISIBLE);

		mRecyclerView.setItemAnimator(new DefaultItemAnimator());

		GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(),
				2);

		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(mLayoutManager);

		List<Playlist> playlists = null;
		try {
			playlists = HelperFactory.getHelper().getPlaylistDAO()
					.getAllPlaylists();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (playlists != null && playlists.size() != 0) {
			mRecyclerView.setVisibility(View.VISIBLE);
			noPlaylists.setVisibility(View.GONE);
			noSongs.setVisibility(View.GONE);
			adapter = new PlaylistAdapter(getActivity(), playlists, this, this);
			mRecyclerView.setAdapter(adapter);
		} else {
			mRecyclerView.setVisibility(View.GONE);
			noPlaylists.setVisibility(View.VISIBLE);
			noSongs.setVisibility(View.GONE);
		}
	}

	@Override
	public void onEdit(final Playlist playlist) {
		clickListener.onEdit(playlist);
	}

	/**
	 * Reloads the playlists into a new grid adapter and keeps the current layout manager, so the
	 * grid's columns stay. Unlike initPlaylist, it leaves the button and the no-songs view alone.
	 */
	@Override
	public void onLongClick() {

		List<Playlist> playlists = null;
		try {
			playlists = HelperFactory.getHelper().getPlaylistDAO()
					.getAllPlaylists();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (playlists != null && playlists.size() != 0) {
			LayoutManager manager = mRecyclerView.getLayoutManager();
			mRecyclerView.setVisibility(View.VISIBLE);
			noPlaylists.setVisibility(View.GONE);
			adapter = new PlaylistAdapter(getActivity(), playlists, this, this);
			mRecyclerView.setAdapter(adapter);
			// The manager read before the adapter swap is set again, so the list keeps the grid it
			// had.
			mRecyclerView.setLayoutManager(manager);
		} else {
			mRecyclerView.setVisibility(View.GONE);
			noPlaylists.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens one playlist. id is set before the query, so even an empty or failed load leaves the
	 * fragment in song mode, and a back press then returns to the grid. At the end, the playlist
	 * name is passed on to the host.
	 */
	@Override
	public void onPlaylistClick(Playlist playlist) {
		fab.setVisibility(View.GONE);
		sounds = new ArrayList<Sound>();
		id = playlist.getId();
		try {
			sounds = HelperFactory.getHelper().getSoundDao()
					.getSoundsFromPlaylist(id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (sounds != null && sounds.size() != 0) {
			noSongs.setVisibility(View.GONE);
			mRecyclerView.setVisibility(View.VISIBLE);
			noPlaylists.setVisibility(View.GONE);
			mRecyclerView.setItemAnimator(new DefaultItemAnimator());
			LinearLayoutManager mLayoutManager = new LinearLayoutManager(
					getActivity());
			mRecyclerView.setLayoutManager(mLayoutManager);
			adapter = new PlaylistSongAdapter(getActivity(), sounds, this,
					listener);
			mRecyclerView.setAdapter(adapter);
			mRecyclerView.setLongClickable(true);
		} else {
			noSongs.setVisibility(View.VISIBLE);
			mRecyclerView.setVisibility(View.GONE);
			noPlaylists.setVisibility(View.GONE);
		}
		clickListener.onPlaylistClick(playlist.getName());
	}

	/**
	 * Registers for player events again, and when a playlist is open in song mode it reloads that
	 * playlist's songs through deleted.
	 */
	@Override
	public void onResume() {
		super.onResume();
		JustMusicApplication.getSevice().setMusicPlayerListener(this);
		if (id != -1 && adapter != null) {
			if (adapter instanceof PlaylistSongAdapter)
				deleted();
			else {
				LayoutManager manager = mRecyclerView.getLayoutManager();
				adapter.notifyDataSetChanged();
				mRecyclerView.setLayoutManager(manager);
			}
		}
	}

	/**
	 * Player callbacks may arrive off the UI thread, so the refresh is posted to it; a null
	 * activity means the fragment is detached, and the event is then dropped. Only the song list
	 * is refreshed.
	 */
	@Override
	public void onTrackChanged() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (id != -1) {
						LayoutManager manager = mRecyclerView
								.getLayoutManager();
						adapter.notifyDataSetChanged();
						mRecyclerView.setLayoutManager(manager);
					}
				}
			});
		}
	}

	@Override
	public void onStateChanged() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (id != -1) {
						LayoutManager manager = mRecyclerView
								.getLayoutManager();
						adapter.notifyDataSetChanged();
						mRecyclerView.setLayoutManager(manager);
					}
				}
			});
		}
	}

	/**
	 * Refreshes the playlist grid on the UI thread; update itself ignores the call while a
	 * playlist is open.
	 */
	@Override
	public void onUpdate() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					update();
				}
			});
		}
	}

	@Override
	public void prepare() {
	}

	/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.support.v4.app.Fragment#setUserVisibleHint(boolean)
		 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && adapter != null) {
			LayoutManager manager = mRecyclerView.getLayoutManager();
			adapter.notifyDataSetChanged();
			mRecyclerView.setLayoutManager(manager);
			JustMusicApplication.getSevice().setMusicPlayerListener(this);
		}
	}

	/**
	 * In song mode it reloads the songs of playlist id into a new adapter; in grid mode it sets
	 * the same adapter and layout manager again. A null mRecyclerView means no view exists yet,
	 * and then nothing is done.
	 */
	public void songUpdated() {
		if (mRecyclerView != null) {
			LayoutManager manager = mRecyclerView.getLayoutManager();
			if (adapter instanceof PlaylistSongAdapter) {
				try {
					sounds = HelperFactory.getHelper().getSoundDao()
							.getSoundsFromPlaylist(id);
				} catch (Exception e) {
					e.printStackTrace();
				}
				((MainActivity) getActivity())
						.getSupportActionBar().getTitle().toString();
				adapter = new PlaylistSongAdapter(getActivity(), sounds, this,
						listener);
				mRecyclerView.setAdapter(adapter);

			}
			mRecyclerView.setAdapter(adapter);
			mRecyclerView.setLayoutManager(manager);
		}
	}

	@Override
	public void startPlayer() {
		if (clickListener != null)
			clickListener.startPlayer();
	}

	/**
	 * Rebuilds the playlist grid only when no playlist is open, keeping the current layout
	 * manager. A failing query is caught, and the screen stays as it was.
	 */
	public void update() {
		if (id == -1) {

			try {
				LayoutManager manager = mRecyclerView.getLayoutManager();
				List<Playlist> playlists = HelperFactory.getHelper()
						.getPlaylistDAO().getAllPlaylists();

				if (playlists != null && playlists.size() != 0) {
					mRecyclerView.setVisibility(View.VISIBLE);
					noPlaylists.setVisibility(View.GONE);
					noSongs.setVisibility(View.GONE);
					adapter = new PlaylistAdapter(getActivity(), playlists,
							this, this);
					mRecyclerView.setAdapter(adapter);
					mRecyclerView.setLayoutManager(manager);
				} else {
					mRecyclerView.setVisibility(View.GONE);
					noPlaylists.setVisibility(View.VISIBLE);
					noSongs.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.playlist_fragment, null);
		numberTheme = JustMusicApplication.getNumberTheme();
		((MainActivity) getActivity()).getSupportActionBar().setTitle(
				getString(R.string.playlist));
		fab = (FloatingActionButton) view.findViewById(R.id.fab);
		fab.setRippleColor(getResources().getColor(
				Constants.ACCENT_COLOR[numberTheme]));

		fab.setImageResource(Constants.FLOATING_BUTTON_IMAGE[numberTheme]);
		fab.setOnClickListener(this);
		mRecyclerView = (RecyclerView) view
				.findViewById(R.id.playlistRecyclerView);

		// Both message views show a bold first line and a plain second line. Example: if s is 10
		// characters long, the span covers 0 to 10, so the newline and the second string stay
		// normal.
		noPlaylists = (TextView) view.findViewById(R.id.textView4);
		String s = getString(R.string.noPlaylist);

		SpannableString content = new SpannableString(s + "\n"
				+ getString(R.string.noPlaylist1));
		StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
		content.setSpan(boldSpan, 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		noPlaylists.setText(content);

		s = getString(R.string.noSongsPlaylist);
		noSongs = (TextView) view.findViewById(R.id.noSongs);
		content = new SpannableString(s + "\n"
				+ getString(R.string.noSongsPlaylist1));
		boldSpan = new StyleSpan(Typeface.BOLD);
		content.setSpan(boldSpan, 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		noSongs.setText(content);
		// Test builds only: a button that clears the URLs of the loaded songs
		if (getResources().getBoolean(R.bool.test)) {
			view.findViewById(R.id.fab1).setVisibility(View.VISIBLE);
			view.findViewById(R.id.fab1).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							for (int i = 0; i < sounds.size(); i++) {
								sounds.get(i).setUrl("");
							}
						}
					});
		}
		// Picks which screen to rebuild from the retained id: the grid when it is -1, otherwise
		// the open playlist's songs.
		if (id == -1)
			initPlaylist();
		else
			deleted();
		return view;
	}

	/**
	 * Callbacks to the host: start the player, report the name of an opened playlist, and pass on
	 * a playlist to edit.
	 */
	public interface OnClickListener {
		public void startPlayer();

		public void onPlaylistClick(String name);

		public void onEdit(Playlist playlist);
	}
}
