/*
 * Lists the device's sound files from MusicPlayerHelper in a RecyclerView and shows a two-line
 * message when there are none. Songs are dropped when their parent folder is not enabled in a JSON
 * map kept in shared preferences. sort rebuilds the adapter from the full list, ordered by a
 * stored sort code. songUpdated reapplies the folder filter, hands the filtered list to
 * MusicPlayerHelper and asks MainActivity to reload when its position is 0. While visible, the
 * fragment registers as the music player listener so track and state changes redraw the rows.
 */
package brivadex.music.player.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import brivadex.music.player.JustMusicApplication;
import brivadex.music.player.R;
import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.adapters.SongFilesAdapter;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.interfaces.MusicPlayerListener;
import brivadex.music.player.interfaces.OnAdapterClickListener;
import brivadex.music.player.mediaplayer.MusicPlayerHelper;
import brivadex.music.player.sharedpreferences.SharedHelper;
import brivadex.music.player.utils.SoundComparator;

import org.json.JSONObject;

/**
 * A system-recreated instance goes through the no-argument constructor and so has a null listener.
 */
@SuppressLint("ValidFragment")
public class SongsFragment extends BaseFragment implements MusicPlayerListener {

    private OnAdapterClickListener listener;
    private RecyclerView mRecyclerView;
    /**
     * Null until a list with at least one song has been shown; the methods below check for that
     * before touching it.
     */
    private SongFilesAdapter adapter;

    public SongsFragment() {

    }

    public SongsFragment(OnAdapterClickListener listener) {
        this.listener = listener;
    }

    public static SongsFragment newInstance(OnAdapterClickListener listener) {
        return new SongsFragment(listener);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.downloaded_fragment,
                null);
        String emptyText = getString(R.string.myMusicEmpty);
        TextView noSongs = (TextView) view.findViewById(R.id.noSongs);
        // Only the first line is bold: the span runs from 0 to emptyText's length, so with a
        // 10-character first line, characters 0 to 9 are bold and the text after the newline stays
        // plain.
        SpannableString content = new SpannableString(emptyText + "\n" + getString(R.string.myMusicEmpty1));
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        content.setSpan(boldSpan, 0, emptyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noSongs.setText(content);
        mRecyclerView = (RecyclerView) view
                .findViewById(R.id.downloadedRecyclerView);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(
                getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        List<Sound> sounds = MusicPlayerHelper.getSoundFiles();
        // The empty check uses the unfiltered list, so when every song sits in a disabled folder,
        // the list is shown with no rows.
        if (sounds.size() == 0) {
            noSongs.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            noSongs.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            adapter = new SongFilesAdapter(getActivity(), sortSounds(sounds), listener);
            mRecyclerView.setAdapter(adapter);
        }
        return view;

    }

    /**
     * Codes pair up as 0 and 1 by title, 2 and 3 by artist, and 4 and 5 by duration, with the
     * comparator flag true for the even code and false for the odd one. Any other code keeps the
     * order getSoundFiles returned. The folder filter is not applied here.
     */
    public void sort() {
        if (mRecyclerView != null) {
            List<Sound> sounds = MusicPlayerHelper.getSoundFiles();
            switch (SharedHelper.initSharedPreferences(getActivity()).getSort()) {
                case 0:
                    Collections.sort(sounds, new SoundComparator(SoundComparator.TITLE, true));
                    break;
                case 1:
                    Collections.sort(sounds, new SoundComparator(SoundComparator.TITLE, false));
                    break;
                case 2:
                    Collections.sort(sounds, new SoundComparator(SoundComparator.ARTIST, true));
                    break;
                case 3:
                    Collections.sort(sounds, new SoundComparator(SoundComparator.ARTIST, false));
                    break;
                case 4:
                    Collections.sort(sounds, new SoundComparator(SoundComparator.DURATION, true));
                    break;
                case 5:
                    Collections.sort(sounds, new SoundComparator(SoundComparator.DURATION, false));
                    break;
            }

            mRecyclerView.setAdapter(adapter = new SongFilesAdapter(getActivity(), sounds, listener));
        }
    }

    // Keeps only songs whose parent folder is enabled in the folder settings
    private List<Sound> sortSounds(List<Sound> soundFiles) {
        List<Sound> list = new ArrayList<>();
        // If the stored value cannot be parsed, data stays null and every song is kept.
        JSONObject data = null;
        try {
            data = new JSONObject(SharedHelper.getSharedPreferences().getShowFolders());
        } catch (Exception e) {
        }
        for (Sound sound : soundFiles) {
            try {
                // A folder missing from the map makes getBoolean throw, and the catch drops the
                // song; a path with no parent is dropped the same way. For example,
                // /music/Rock/a.mp3 stays only when the map holds "Rock": true.
                if (data == null || data.getBoolean(new File(sound.getUrl()).getParentFile().getName())) {
                    list.add(sound);
                }
            } catch (Exception e) {
            }
        }
        return list;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The service may not exist yet, hence the null check before registering.
            if (JustMusicApplication.getSevice() != null) {
                JustMusicApplication.getSevice().setMusicPlayerListener(this);
            }
            if (adapter != null) {
                RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
                adapter.clearAll();
                adapter.notifyDataSetChanged();
                mRecyclerView.setLayoutManager(manager);
            }
        }
    }

    /**
     * Rebuilds the adapter from the folder-filtered list; the cast requires the fragment to be
     * attached to MainActivity, which reloads only when its position is 0.
     */
    public void songUpdated() {
        if (mRecyclerView != null) {
            RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
            List<Sound> sounds = sortSounds(MusicPlayerHelper.getSoundFiles());
            adapter = new SongFilesAdapter(getActivity(), sounds, listener);
            MusicPlayerHelper.setSoundFiles(sounds);
            mRecyclerView.setAdapter(adapter);
            mRecyclerView.setLayoutManager(manager);
            if (((MainActivity) getActivity()).getPosition() == 0) {
                ((MainActivity) getActivity()).reload();
            }
        }
    }

    /**
     * Runs the same full refresh as songUpdated.
     */
    public void hided() {
        songUpdated();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            if (JustMusicApplication.getSevice() != null) {
                JustMusicApplication.getSevice().setMusicPlayerListener(this);
            }
            if (adapter != null) {
                RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
                adapter.notifyDataSetChanged();
                mRecyclerView.setLayoutManager(manager);
            }
        }
    }

    @Override
    public void onTrackChanged() {
        // adapter is checked before posting, and the notification is posted because adapter
        // changes must run on the UI thread.
        if (getActivity() != null && adapter != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onStateChanged() {
        if (getActivity() != null && adapter != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void prepare() {

    }
}
