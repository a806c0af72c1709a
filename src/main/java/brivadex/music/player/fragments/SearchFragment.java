/*
 * Searches the songs returned by MusicPlayerHelper.getSoundFiles for the shared static query and
 * shows the matches in a RecyclerView. A match is a case-insensitive substring of the title or the
 * artist. A search starts when the view is created, or when the fragment becomes visible with a
 * non-empty query. searchSong runs on the calling thread and hands its result to TaskListener,
 * which updates the views on the UI thread and resets query to an empty string. While visible, the
 * fragment is registered as the music player listener so playback changes refresh the list, and
 * download callbacks mark matching songs as loaded.
 */
package brivadex.music.player.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import brivadex.music.player.JustMusicApplication;
import brivadex.music.player.R;
import brivadex.music.player.adapters.RecyclerViewAdapter;
import brivadex.music.player.adapters.SongFilesAdapter;
import brivadex.music.player.api.RequestTask;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.downloader.DownloaderListener;
import brivadex.music.player.interfaces.MusicPlayerListener;
import brivadex.music.player.interfaces.OnAdapterClickListener;
import brivadex.music.player.interfaces.OnAdapterLongClickListener;
import brivadex.music.player.mediaplayer.MusicPlayerHelper;

/**
 * Lint's check against fragments with non-default constructors is silenced; a fragment rebuilt by
 * the system goes through the no-argument constructor, leaving listener null and isOnline false.
 */
@SuppressLint("ValidFragment")
public class SearchFragment extends Fragment implements DownloaderListener, MusicPlayerListener, OnAdapterLongClickListener {

    /**
     * Static, so one pending query is shared by every instance; each finished search, success or
     * error, sets it back to an empty string, which stops later visibility changes from searching
     * again.
     */
    public static String query;
    /**
     * Chooses the adapter type built in initList and the cast used in clearAll and
     * setUserVisibleHint: RecyclerViewAdapter when true, SongFilesAdapter when false.
     */
    private final boolean isOnline;
    private OnAdapterClickListener listener;
    /**
     * Holds the latest search result; it is replaced by the list passed to TaskListener.onSuccess,
     * which can be null.
     */
    private List<Sound> songs = new ArrayList<>();
    private RecyclerView.Adapter adapter;
    private RecyclerView mRecyclerView;
    private boolean isStarted;
    private ProgressBar progress;
    private RequestTask task;
    private View messageView;
    private View view;

    public SearchFragment() {
        isOnline = false;
    }

    /**
     * Supplies the click listener passed to either adapter and fixes the adapter type for the
     * fragment's lifetime.
     */
    public SearchFragment(OnAdapterClickListener listener, boolean isOnline) {
        this.listener = listener;
        this.isOnline = isOnline;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public static SearchFragment newInstance(OnAdapterClickListener listener, boolean isOnline) {
        return new SearchFragment(listener, isOnline);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // On becoming visible, old adapter state is cleared first. Then a pending query is
        // searched, or else earlier results are rebuilt into a new adapter, or else the search
        // prompt is shown.
        if (isVisibleToUser) {
            if (adapter != null) {
                if (adapter instanceof RecyclerViewAdapter) {
                    ((RecyclerViewAdapter) adapter).clearAll();
                } else {
                    ((SongFilesAdapter) adapter).clearAll();
                }
            }
            if (!TextUtils.isEmpty(query)) {
                loadData(query);
            } else if (songs != null && songs.size() > 0) {
                initList();
            } else {
                // init needs the inflated view; if the fragment becomes visible before
                // onCreateView, the lookups throw and the catch leaves the screen as it is.
                try {
                    if (messageView == null) {
                        init();
                    }
                    messageView.setVisibility(View.VISIBLE);
                    messageView.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                    ((TextView) messageView.findViewById(R.id.text2)).setText(R.string.searchString);
                    mRecyclerView.setVisibility(View.GONE);
                } catch (Exception e) {

                }
            }
            // Registering here routes onTrackChanged and onStateChanged to this fragment while it
            // is the visible one.
            JustMusicApplication.getSevice().setMusicPlayerListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.search_layout,
                null);

        // A pending query is searched as soon as the view exists. A search still marked as running
        // is cancelled first (it has no task when it ran on this thread).
        if (!TextUtils.isEmpty(query)) {
            if (isStarted) {
                if (task != null) task.cancel();
                progress.setVisibility(View.GONE);
            }
            loadData(query);
        }
        // init runs after loadData so the view fields exist even when no query is pending; if
        // loadData already called init, the views are looked up again and a fresh layout manager
        // is set.
        init();

        return view;
    }

    /**
     * Looks up the message view, the list and the spinner from view; every method that touches
     * these fields depends on this having run.
     */
    private void init() {
        messageView = view.findViewById(R.id.noSongs);
        mRecyclerView = (RecyclerView) view
                .findViewById(R.id.downloadedRecyclerView);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(
                getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        progress = (ProgressBar) view.findViewById(R.id.progressSearch);
    }

    /**
     * With no inflated view yet, the call returns and query stays pending, to be searched in
     * onCreateView; with a view but no fields yet, init runs first.
     */
    private void loadData(String query) {
        if (progress == null && view != null) {
            init();
        } else if (progress == null && view == null) {
            return;
        }
        progress.setVisibility(View.VISIBLE);
        isStarted = true;
        searchSong(new TaskListener());
    }


    /**
     * Filters by the static query rather than by a parameter. For example, a query of "Rock"
     * becomes "rock" and matches the title "Hard Rock Anthem" or the artist "Rockers". Any
     * exception, such as a null title, artist or query, reports onError instead of a result.
     */
    private void searchSong(RequestTask.OnTaskListener taskListener) {
        try {
            List<Sound> soundList = MusicPlayerHelper.getSoundFiles();
            List<Sound> sounds = new ArrayList<>();
            query = query.toLowerCase();
            // An empty library still reports success with an empty list, which TaskListener shows
            // as the not-found message.
            if (soundList.size() == 0) {
                taskListener.onSuccess(sounds);
            } else {
                for (Sound sound : soundList) {
                    if (sound.getTitle().toLowerCase().contains(query) || sound.getArtist().toLowerCase().contains(query)) {
                        sounds.add(sound);
                    }
                }
                taskListener.onSuccess(sounds);
            }
        } catch (Exception e) {
            taskListener.onError();
        }
    }

    /**
     * Builds a new adapter over songs on every call, so it must run after songs holds the result
     * and after init has set the views.
     */
    private void initList() {
        messageView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        if (isOnline) {
            adapter = new RecyclerViewAdapter(getActivity(),
                    songs, this, RecyclerViewAdapter.TOP_CHART, listener, this);
        } else {
            adapter = new SongFilesAdapter(getActivity(), songs,
                    listener);
        }
        mRecyclerView.setAdapter(adapter);
    }


    /**
     * Download failure callback: a toast names the item, and only a non-empty name also refreshes
     * the list.
     */
    @Override
    public void onError(String name) {
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(
                    getActivity(),
                    "\"" + name + "\" "
                            + getActivity().getString(R.string.status)
                            + " "
                            + getActivity().getString(
                            R.string.loadingError),
                    Toast.LENGTH_LONG).show();
        } else {
            RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
            adapter.notifyDataSetChanged();
            mRecyclerView.setLayoutManager(manager);
            Toast.makeText(
                    getActivity(),
                    "\"" + name + "\" "
                            + getActivity().getString(R.string.status)
                            + " "
                            + getActivity().getString(
                            R.string.loadingError),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Download success callback: the first song in the current results with the same id is marked
     * loaded and the list redrawn; an id that is not in the results changes nothing.
     */
    @Override
    public void onSuccess(Sound value) {
        for (Sound song : songs) {
            if (song.getIdSound() == value.getIdSound()) {
                RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
                song.setIsLoaded(true);
                adapter.notifyDataSetChanged();
                mRecyclerView.setLayoutManager(manager);
                break;
            }
        }
    }

    /**
     * True only when an active network exists and reports itself both connected and available.
     */
    private boolean internetEnabled() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        return activeNetwork != null
                && activeNetwork.isConnected() && activeNetwork.isAvailable();
    }


    /**
     * Refreshes the rows and re-registers as player listener only when this fragment is the
     * visible one and a list has been built.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint() && adapter != null) {
            RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
            adapter.notifyDataSetChanged();
            mRecyclerView.setLayoutManager(manager);
            JustMusicApplication.getSevice().setMusicPlayerListener(this);
        }
    }

    /**
     * Player callbacks post to the UI thread because adapter notifications must run there;
     * getActivity is checked because a detached fragment has no activity to post to.
     */
    @Override
    public void onTrackChanged() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null && mRecyclerView != null) {
                        RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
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
                    if (adapter != null && mRecyclerView != null) {
                        RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
                        adapter.notifyDataSetChanged();
                        mRecyclerView.setLayoutManager(manager);
                    }
                }
            });
        }
    }

    @Override
    public void prepare() {

    }

    /**
     * Casts the adapter by isOnline the same way initList built it, so an adapter must already
     * exist.
     */
    @Override
    public void clearAll() {
        if (isOnline) {
            ((RecyclerViewAdapter) adapter).clearAll();
        } else {
            ((SongFilesAdapter) adapter).clearAll();
        }
    }

    @Override
    public void deleted() {

    }

    /**
     * Receives the outcome of searchSong; both paths hide the spinner, clear isStarted and reset
     * query so the search is not repeated.
     */
    private class TaskListener implements RequestTask.OnTaskListener {
        @Override
        public void onError() {
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.searchError, Toast.LENGTH_LONG).show();
                        progress.setVisibility(View.GONE);
                        messageView.setVisibility(View.VISIBLE);
                        messageView.findViewById(R.id.text1).setVisibility(View.GONE);
                        ((TextView) messageView.findViewById(R.id.text2)).setText(R.string.searchError);
                        isStarted = false;
                        query = "";
                    }
                });
        }

        @Override
        public void onSuccess(final List<Sound> sounds) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    songs = sounds;
                    progress.setVisibility(View.GONE);
                    if (songs == null || songs.size() == 0) {
                        // A null list shows the search-error text and an empty one the not-found
                        // text, both as a toast and in the message view.
                        int stringId = songs == null ? R.string.searchError : R.string.searchNotFounded;
                        Toast.makeText(getActivity(), stringId, Toast.LENGTH_LONG).show();
                        progress.setVisibility(View.GONE);
                        messageView.setVisibility(View.VISIBLE);
                        messageView.findViewById(R.id.text1).setVisibility(View.GONE);
                        ((TextView) messageView.findViewById(R.id.text2)).setText(stringId);
                    } else {
                        initList();
                    }
                    isStarted = false;
                    query = "";
                }
            });
        }
    }
}
