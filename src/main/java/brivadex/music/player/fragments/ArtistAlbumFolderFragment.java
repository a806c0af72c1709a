/*
 * Shows the device's sound files grouped by artist, album or parent folder, and lets the user open
 * one group to see its songs. onCreateView reads MusicPlayerHelper.getSoundFiles(), builds a
 * SoundMap for the configured type and shows an ArtistAdapter of groups. open() replaces it with a
 * SongFilesAdapter for one group and sorts that by the saved preference, while onBackPressed,
 * hided and songUpdated rebuild the group data. The static artist and album fields hold a group to
 * open on the next view creation or visibility change, and are reset once used. While visible, the
 * fragment registers itself as the player service's listener so that track and state changes
 * redraw the song list.
 */
package brivadex.music.player.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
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
import brivadex.music.player.adapters.ArtistAdapter;
import brivadex.music.player.adapters.SongFilesAdapter;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.interfaces.MusicPlayerListener;
import brivadex.music.player.interfaces.OnAdapterClickListener;
import brivadex.music.player.mediaplayer.MusicPlayerHelper;
import brivadex.music.player.sharedpreferences.SharedHelper;
import brivadex.music.player.utils.Constants;
import brivadex.music.player.utils.SoundComparator;
import brivadex.music.player.utils.SoundMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ArtistAlbumFolderFragment extends Fragment implements ArtistAdapter.ArtistListener, MusicPlayerListener {

    /**
     * The type value picks the grouping key: ARTIST and ALBUM match exactly, and any other value,
     * FOLDER included, falls through to folder grouping.
     */
    public static final int ARTIST = 0;
    public static final int ALBUM = 1;
    public static final int FOLDER = 2;

    /**
     * Static, so shared by every instance; when non-empty, the next onCreateView or visible hint
     * opens that group's songs directly instead of the group list, then resets both to "".
     */
    public static String artist = "";
    public static String album = "";
    private int type;
    private RecyclerView mRecyclerView;
    /**
     * Holds either an ArtistAdapter (group list) or a SongFilesAdapter (one group's songs); most
     * methods branch on which one is current.
     */
    private RecyclerView.Adapter adapter;
    private TextView noSongs;
    /**
     * Songs of the currently opened group, set by open() and reordered in place by sort().
     */
    private List<Sound> sounds;
    private OnAdapterClickListener listener;
    private ArtistAlbumListener artistAlbumListener;

    @Override
    public void onTrackChanged() {
        // The refresh is posted through runOnUiThread so it runs on the UI thread whatever thread
        // delivers the callback; only the song list reacts, and the layout manager is read and set
        // back around notifyDataSetChanged.
        if (getActivity() != null && adapter != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter instanceof SongFilesAdapter) {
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
        // Same refresh as onTrackChanged, triggered by a playback state change instead of a new
        // track.
        if (getActivity() != null && adapter != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter instanceof SongFilesAdapter) {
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
     * Host callbacks: open reports the shown group's name with this fragment's type, and hided is
     * forwarded from hide().
     */
    public interface ArtistAlbumListener {
        void open(String name, int type);

        void hided();
    }

    /**
     * Public no-argument constructor for the framework to recreate the fragment; an instance made
     * this way has type 0 (ARTIST) and null listeners.
     */
    public ArtistAlbumFolderFragment() {
    }

    /**
     * The lint suppression permits a constructor with arguments; the values are kept only in
     * fields, not in an arguments Bundle.
     */
    @SuppressLint("ValidFragment")
    public ArtistAlbumFolderFragment(int type, OnAdapterClickListener listener, ArtistAlbumListener artistAlbumListener) {
        this.listener = listener;
        this.type = type;
        this.artistAlbumListener = artistAlbumListener;
    }

    public static ArtistAlbumFolderFragment newInstance(int type, OnAdapterClickListener listener,
                                                        ArtistAlbumListener artistAlbumListener) {
        return new ArtistAlbumFolderFragment(type, listener, artistAlbumListener);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // An exception from the superclass call is swallowed so the refresh below still runs.
        try {
            super.setUserVisibleHint(isVisibleToUser);
        } catch (Exception e) {
        }
        if (isVisibleToUser) {
            // A null RecyclerView means the view is not created yet; onCreateView then handles any
            // pending group itself.
            if (mRecyclerView != null) {
                if (!TextUtils.isEmpty(artist) || !TextUtils.isEmpty(album)) {
                    try {
                        List<Sound> sounds = MusicPlayerHelper.getSoundFiles();
                        if (!TextUtils.isEmpty(artist)) {
                            // get returns the artist's list or null, and open() shows the empty
                            // message for null; e.g. artist "X" with 3 sounds in shown folders
                            // opens a 3-song list.
                            open(artist, getArtistMap(sounds).get(artist));
                        }
                        if (!TextUtils.isEmpty(album)) {
                            open(album, getAlbumMap(sounds).get(album));
                        }
                        // Reset only after a successful open, so an exception above leaves the
                        // pending group set for the next attempt.
                        album = "";
                        artist = "";
                    } catch (Exception e) {

                    }
                }
                // Re-registering on every visibility change makes the visible page the one
                // receiving player callbacks.
                JustMusicApplication.getSevice().setMusicPlayerListener(this);
                if (adapter != null && adapter instanceof SongFilesAdapter) {
                    RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
                    ((SongFilesAdapter) adapter).clearAll();
                    adapter.notifyDataSetChanged();
                    mRecyclerView.setLayoutManager(manager);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.downloaded_fragment, null);
        String s = getString(R.string.myMusicEmpty);
        noSongs = (TextView) v.findViewById(R.id.noSongs);
        noSongs.setTextColor(getResources().getColor(Constants.TEXT_COLOR[JustMusicApplication.getNumberTheme()]));
        SpannableString content = new SpannableString(s + "\n" + getString(R.string.myMusicEmpty1));
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        // Bold covers characters 0 to s.length() only, so the line break and second string stay
        // normal; e.g. a 10-character s makes characters 0 to 9 bold.
        content.setSpan(boldSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noSongs.setText(content);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.downloadedRecyclerView);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        List<Sound> sounds = MusicPlayerHelper.getSoundFiles();
        // With no sound files at all, the empty message is shown and no adapter is set.
        if (sounds.size() == 0) {
            noSongs.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            noSongs.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            SoundMap<String, List<Sound>> soundMap;
            if (type == ARTIST) {
                soundMap = getArtistMap(sounds);
            } else if (type == ALBUM) {
                soundMap = getAlbumMap(sounds);
            } else {
                soundMap = getFolderMap(sounds);
            }
            // No pending group, so the group list is shown; the last argument is true only for
            // folder grouping.
            if (TextUtils.isEmpty(artist) && TextUtils.isEmpty(album)) {
                adapter = new ArtistAdapter(getActivity(), this, soundMap, type == FOLDER);
            } else {
                // A pending group makes open() set adapter to a SongFilesAdapter, which the
                // setAdapter call below installs again.
                try {
                    if (!TextUtils.isEmpty(artist)) {
                        open(artist, getArtistMap(sounds).get(artist));
                    }
                    if (!TextUtils.isEmpty(album)) {
                        open(album, getAlbumMap(sounds).get(album));
                    }
                    album = "";
                    artist = "";
                } catch (Exception e) {

                }
            }
            mRecyclerView.setAdapter(adapter);
        }
        return v;
    }

    /**
     * Runs only while a song list is shown. Preference codes pair up as 0/1 title, 2/3 artist and
     * 4/5 duration, with true passed for the even code; any other code keeps the current order.
     * The list is sorted in place and a new adapter is built over it.
     */
    public void sort() {
        if (mRecyclerView != null && adapter instanceof SongFilesAdapter) {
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
                default:
                    break;
            }
            // The new adapter is stored too, so player events refresh the list on screen.
            mRecyclerView.setAdapter(adapter = new SongFilesAdapter(getActivity(), sounds, listener));
        }
    }

    /**
     * Groups sounds by getArtist(), keeping only those whose parent folder name maps to true in
     * the show-folders JSON preference. If that preference is not valid JSON, json stays null and
     * every sound is kept. A folder missing from the JSON makes getBoolean throw, and the catch
     * skips that sound. E.g. with {"Music":true,"Voice":false}, /x/Music/a.mp3 is kept while
     * /x/Voice/b.mp3 and /x/Other/c.mp3 are dropped. Lists keep input order.
     */
    private SoundMap<String, List<Sound>> getArtistMap(List<Sound> sounds) {
        SoundMap<String, List<Sound>> soundMap = new SoundMap<>();
        JSONObject json = null;
        try {
            json = new JSONObject(SharedHelper.getSharedPreferences().getShowFolders());
        } catch (JSONException e) {
        }
        for (Sound sound : sounds) {
            String folder = new File(sound.getUrl()).getParentFile().getName();
            try {
                if (json == null || json.getBoolean(folder)) {
                    String artist = sound.getArtist();
                    List<Sound> soundList = soundMap.get(artist);
                    if (soundList == null) {
                        soundList = new ArrayList<>();
                        soundList.add(sound);
                        soundMap.put(artist, soundList);
                    } else {
                        soundList.add(sound);
                    }
                }
            } catch (Exception e) {

            }
        }
        return soundMap;
    }

    /**
     * Same filtering as getArtistMap, but the key is getAlbum().
     */
    private SoundMap<String, List<Sound>> getAlbumMap(List<Sound> sounds) {
        SoundMap<String, List<Sound>> soundMap = new SoundMap<>();
        JSONObject json = null;
        try {
            json = new JSONObject(SharedHelper.getSharedPreferences().getShowFolders());
        } catch (JSONException e) {
        }
        for (Sound sound : sounds) {
            String folder = new File(sound.getUrl()).getParentFile().getName();
            try {
                if (json == null || json.getBoolean(folder)) {
                    String album = sound.getAlbum();
                    List<Sound> soundList = soundMap.get(album);
                    if (soundList == null) {
                        soundList = new ArrayList<>();
                        soundList.add(sound);
                        soundMap.put(album, soundList);
                    } else {
                        soundList.add(sound);
                    }
                }
            } catch (Exception e) {

            }
        }
        return soundMap;
    }

    /**
     * Same filtering, keyed by the parent folder's name only, so /a/Music and /b/Music merge into
     * one "Music" group.
     */
    private SoundMap<String, List<Sound>> getFolderMap(List<Sound> sounds) {
        SoundMap<String, List<Sound>> soundMap = new SoundMap<>();
        JSONObject json = null;
        try {
            json = new JSONObject(SharedHelper.getSharedPreferences().getShowFolders());
        } catch (JSONException e) {
        }
        for (Sound sound : sounds) {
            String folder = new File(sound.getUrl()).getParentFile().getName();
            try {
                if (json == null || json.getBoolean(folder)) {
                    List<Sound> soundList = soundMap.get(folder);
                    if (soundList == null) {
                        soundList = new ArrayList<>();
                        soundList.add(sound);
                        soundMap.put(folder, soundList);
                    } else {
                        soundList.add(sound);
                    }
                }
            } catch (Exception e) {

            }
        }
        return soundMap;
    }

    /**
     * Stores the list for sort(), sets the action bar title to the group name and shows either the
     * empty message (null or empty list, adapter unchanged) or a new SongFilesAdapter. It then
     * notifies the host and applies the saved sort order.
     */
    @Override
    public void open(String name, List<Sound> sound) {
        sounds = sound;
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(name);
        if (sound == null || sound.size() == 0) {
            noSongs.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            noSongs.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            adapter = new SongFilesAdapter(getActivity(), sound, listener);
            mRecyclerView.setAdapter(adapter);
        }
        artistAlbumListener.open(name, type);
        sort();
    }

    @Override
    public void hide() {
        artistAlbumListener.hided();
    }

    public void hided() {
        // Refreshes group data from the current sound files only while the group list is shown; an
        // open song list is left as it is.
        if (adapter != null && adapter instanceof ArtistAdapter) {
            List<Sound> sounds = MusicPlayerHelper.getSoundFiles();
            if (type == ARTIST) {
                ((ArtistAdapter) adapter).setSoundMap(getArtistMap(sounds));
            } else if (type == ALBUM) {
                ((ArtistAdapter) adapter).setSoundMap(getAlbumMap(sounds));
            } else {
                ((ArtistAdapter) adapter).setSoundMap(getFolderMap(sounds));
            }
        }
    }

    /**
     * Rebuilds the current view after a library change and keeps the layout manager. For a song
     * list the group is found again by the action bar title, so the title must still equal the key
     * set by open(); a title with no match gives a null list.
     */
    public void songUpdated() {
        if (mRecyclerView != null) {
            RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
            List<Sound> sounds = MusicPlayerHelper.getSoundFiles();
            if (adapter instanceof ArtistAdapter) {
                if (type == ARTIST) {
                    adapter = new ArtistAdapter(getActivity(), this, getArtistMap(sounds), false);
                } else if (type == ALBUM) {
                    adapter = new ArtistAdapter(getActivity(), this, getAlbumMap(sounds), false);
                } else {
                    adapter = new ArtistAdapter(getActivity(), this, getFolderMap(sounds), true);
                }
            } else {
                String title = ((MainActivity) getActivity()).getSupportActionBar().getTitle().toString();
                if (type == ARTIST) {
                    sounds = getArtistMap(sounds).get(title);
                } else if (type == ALBUM) {
                    sounds = getAlbumMap(sounds).get(title);
                } else {
                    sounds = getFolderMap(sounds).get(title);
                }
                adapter = new SongFilesAdapter(getActivity(), sounds, listener);
            }
            mRecyclerView.setAdapter(adapter);
            mRecyclerView.setLayoutManager(manager);
        }
    }

    /**
     * Always returns to this type's group list, whatever adapter is current, built from a fresh
     * read of the sound files.
     */
    public void onBackPressed() {
        List<Sound> sounds = MusicPlayerHelper.getSoundFiles();
        if (type == ARTIST) {
            adapter = new ArtistAdapter(getActivity(), this, getArtistMap(sounds), false);
        } else if (type == ALBUM) {
            adapter = new ArtistAdapter(getActivity(), this, getAlbumMap(sounds), false);
        } else {
            adapter = new ArtistAdapter(getActivity(), this, getFolderMap(sounds), true);
        }
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the visible page registers as player listener and redraws.
        if (getUserVisibleHint()) {
            JustMusicApplication.getSevice().setMusicPlayerListener(this);
            if (adapter != null) {
                RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
                adapter.notifyDataSetChanged();
                mRecyclerView.setLayoutManager(manager);
            }
        }
    }
}
