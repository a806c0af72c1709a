/*
 * Lists either downloaded or recent sounds read from the database, chosen by the isDownloaded flag
 * given at construction. onCreateView sets the title and empty message, registers this fragment
 * with the downloader, and calls init(), which loads the list and builds a RecyclerViewAdapter
 * that receives this fragment twice along with the click listener. Successful downloads and
 * deletions reload the same query, download errors show a Snackbar, and player callbacks redraw
 * the rows on the UI thread.
 */
package brivadex.music.player.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import brivadex.music.player.JustMusicApplication;
import brivadex.music.player.R;
import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.adapters.RecyclerViewAdapter;
import brivadex.music.player.db.factory.HelperFactory;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.downloader.Downloader;
import brivadex.music.player.downloader.DownloaderInstance;
import brivadex.music.player.downloader.DownloaderListener;
import brivadex.music.player.interfaces.MusicPlayerListener;
import brivadex.music.player.interfaces.OnAdapterClickListener;
import brivadex.music.player.interfaces.OnAdapterLongClickListener;
import brivadex.music.player.utils.Constants;

public class DownloadedRecentlyFragment extends BaseFragment implements DownloaderListener, MusicPlayerListener,
        OnAdapterLongClickListener {

    private RecyclerViewAdapter adapter;
    private TextView noSongs;
    private Snackbar snackbar;
    /**
     * True lists downloaded sounds, false recent ones; it also picks the action bar title and the
     * empty text.
     */
    private boolean isDownloaded;
    private LinearLayout linearLayout;
    private RecyclerView mRecyclerView;
    private OnAdapterClickListener listener;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only delegates to the superclass; nothing extra is saved.
        super.onSaveInstanceState(outState);
    }

    public DownloadedRecentlyFragment() {
    }

    /**
     * The lint suppression permits constructor arguments; both values live only in fields.
     */
    @SuppressLint("ValidFragment")
    public DownloadedRecentlyFragment(boolean isDownloaded, OnAdapterClickListener listener) {
        this.isDownloaded = isDownloaded;
        this.listener = listener;
    }

    public static DownloadedRecentlyFragment newInstance(boolean isDownloaded, OnAdapterClickListener listener) {
        return new DownloadedRecentlyFragment(isDownloaded, listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps this instance, and so isDownloaded and listener, across
        // activity recreation such as rotation, while its view is rebuilt.
        setRetainInstance(true);
    }

    /**
     * Needs onCreateView to have set noSongs and mRecyclerView. Any exception is printed and
     * leaves the previous adapter and visibility unchanged.
     */
    public void init() {
        try {
            List<Sound> downloads;
            if (isDownloaded) {
                downloads = HelperFactory.getHelper().getSoundDao().getDownloadedSounds();
            } else {
                downloads = HelperFactory.getHelper().getSoundDao().getRecentlySounds();
            }
            if (downloads.size() == 0) {
                noSongs.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            } else {
                noSongs.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            // The adapter is built even for an empty list, so it is non-null after any successful
            // load.
            adapter = new RecyclerViewAdapter(getActivity(), downloads, this,
                    listener, this);
            mRecyclerView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.downloaded_fragment, null);
        noSongs = (TextView) v.findViewById(R.id.noSongs);
        noSongs.setTextColor(getResources().getColor(Constants.TEXT_COLOR[JustMusicApplication.getNumberTheme()]));
        // The downloaded list keeps the layout's own empty text; only the recent list gets the
        // two-line message with a bold first line.
        if (isDownloaded) {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.downloaded));
        } else {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.recently));
            String s = getString(R.string.recentEmpty);
            SpannableString content = new SpannableString(s + "\n" + getString(R.string.recentEmpty1));
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            content.setSpan(boldSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            noSongs.setText(content);
        }
        linearLayout = (LinearLayout) v.findViewById(R.id.layout);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.downloadedRecyclerView);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        Downloader downloader = DownloaderInstance.getDownloader();
        // Completed and failed downloads reach onSuccess and onError through this registration.
        downloader.setDownloadListener(this);
        init();
        return v;
    }

    @Override
    public void onError(String message) {
        // The message argument is not shown; a fixed error text appears for the long duration, and
        // the field lets the action's click handler dismiss this Snackbar.
        snackbar = Snackbar.make(linearLayout, R.string.error, Snackbar.LENGTH_LONG)
                .setAction(R.string.snackbar_action, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbar.dismiss();
                    }
                });
        snackbar.show();
    }


    @Override
    public void onSuccess(Sound song) {
        try {
            List<Sound> downloads;
            if (isDownloaded) {
                downloads = HelperFactory.getHelper().getSoundDao().getDownloadedSounds();
            } else {
                downloads = HelperFactory.getHelper().getSoundDao().getRecentlySounds();
            }
            if (downloads.size() == 0) {
                noSongs.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            } else {
                noSongs.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            adapter = new RecyclerViewAdapter(getActivity(), downloads, this,
                    listener, this);
            mRecyclerView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the list stays visible and the empty message hidden, whatever the old
            // adapter holds.
            noSongs.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The player listener is registered here only once an adapter exists, that is after a
        // successful load.
        if (adapter != null) {
            RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
            adapter.notifyDataSetChanged();
            mRecyclerView.setLayoutManager(manager);
            JustMusicApplication.getSevice().setMusicPlayerListener(this);
        }
    }

    @Override
    public void onTrackChanged() {
        // Posted to the UI thread; every row is redrawn, and the layout manager is read and set
        // back.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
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
        // Same refresh as onTrackChanged, for a playback state change.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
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

    @Override
    public void clearAll() {
        // Requires a loaded adapter; a failed init leaves it null.
        adapter.clearAll();
    }

    @Override
    public void deleted() {
        // Reuses onSuccess, which ignores its argument, to reload the list after a removal.
        onSuccess(null);
    }
}
