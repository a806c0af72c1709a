/*
 * Shows one playlist's songs in a RecyclerView, each row with its title, artist, mm:ss duration,
 * an animated marker on the song the shared player service is on, an optional cover and a popup
 * menu. Multi-select state lives in mapClicked: a long click starts it, and while it holds any
 * entry, taps toggle rows instead of playing and the popup is hidden and ignored. Playback goes
 * through play(), which hands the whole list and a start position to the service from
 * JustMusicApplication. Songs with id 0 get covers from MetadataRetriever, kept in a
 * position-keyed LruCache, while other songs load getCover() through Universal Image Loader.
 * Deletion is confirmed in a dialog, done through the DAO and reported to the OnSongDeleting
 * listener.
 */
package brivadex.music.player.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import brivadex.music.player.JustMusicApplication;
import brivadex.music.player.R;
import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.db.factory.HelperFactory;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.interfaces.OnAdapterClickListener;
import brivadex.music.player.interfaces.OnAdapterLongClickListener;
import brivadex.music.player.sharedpreferences.SharedHelper;
import brivadex.music.player.utils.Constants;
import brivadex.music.player.utils.MetadataRetriever;

public class PlaylistSongAdapter extends RecyclerView.Adapter<PlaylistSongAdapter.ViewHolder> {
    /**
     * Formats durations as minutes and seconds; the UTC zone set below keeps the local offset from
     * shifting the result, so the Date acts as a plain span of time.
     */
    private final SimpleDateFormat sdf;
    private final Context context;
    private final OnSongDeleting listener;
    private final OnAdapterClickListener clickListener;
    /**
     * Cover bitmaps for id-0 songs, keyed by adapter position (an Integer), with size counted in
     * bytes through sizeOf.
     */
    private final LruCache bitmapCache;
    private final boolean isCoversEnabled;
    private List<Sound> sounds;
    /**
     * Selected adapter positions mapped to their Sound; an empty map means selection mode is off.
     * TreeMap keeps the keys in ascending order.
     */
    private Map<Integer, Sound> mapClicked = new TreeMap<>();
    /**
     * Read once at construction; indexes every Constants drawable and color array used here.
     */
    private int numberTheme = JustMusicApplication.getNumberTheme();
    private static final String TAG_POSITION = "position";

    public PlaylistSongAdapter(Context context, List<Sound> sounds, OnSongDeleting listener, OnAdapterClickListener clickListener) {
        this.sounds = sounds;
        this.context = context;
        this.listener = listener;
        this.clickListener = clickListener;

        sdf = new SimpleDateFormat("mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        isCoversEnabled = SharedHelper.getSharedPreferences().isCoversEnabled();

        // 5 * 1024 * 1024 = 5,242,880 bytes. Because sizeOf returns each bitmap's byte count,
        // eviction follows memory use: a 200x200 ARGB_8888 cover costs 160,000 bytes, so about 32
        // such covers fit before the least recently used one is dropped.
        final int cacheSize = 5 * 1024 * 1024; // 5 MiB
        bitmapCache = new LruCache(cacheSize) {
            @Override
            protected int sizeOf(Object key, Object value) {
                return ((Bitmap) value).getByteCount();
            }
        };
    }

    /**
     * The key set is read before the map is replaced, and the old map is not touched again, so the
     * loop still visits every previously selected position and redraws it with the normal
     * background. No listener callback fires here.
     */
    public void clearAll() {
        Set<Integer> keys = mapClicked.keySet();
        mapClicked = new TreeMap<>();
        for (Integer key : keys) {
            notifyItemChanged(key);
        }
    }

    /**
     * The first long click opens selection with one row and calls onLongClickStart. Later calls
     * toggle the row. If that empties the map, onLongClickFinish is called; otherwise
     * onLongClickContinue gets the current selection. Example: long click 2, then tap 5, then tap
     * 2 gives start(song 2), continue([song 2, song 5]), continue([song 5]).
     */
    public void longClick(int position) {
        if (mapClicked.size() == 0) {
            mapClicked.put(position, sounds.get(position));
            clickListener.onLongClickStart(sounds.get(position), listener, true);
            notifyItemChanged(position);
        } else {
            if (mapClicked.get(position) == null)
                mapClicked.put(position, sounds.get(position));
            else
                mapClicked.remove(position);
            if (mapClicked.size() == 0) {
                clickListener.onLongClickFinish();
            } else {
                // A copy is passed so the listener cannot change the selection map. The map is a
                // TreeMap, so the values come in position order.
                clickListener.onLongClickContinue(new ArrayList<>(mapClicked.values()));
            }
            // Redraws the toggled row so its border, checked image and popup visibility match the
            // new state.
            notifyItemChanged(position);

        }
    }

    @Override
    public int getItemCount() {
        return sounds.size();
    }

    @Override
    public PlaylistSongAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, since RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.songs_layout, parent, false);
        return new PlaylistSongAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final PlaylistSongAdapter.ViewHolder holder, final int position) {
        // Child views are looked up on every bind rather than being stored in the holder.
        final View view = holder.view;

        final ImageView play = (ImageView) view.findViewById(R.id.playingSong);
        ImageView popup = (ImageView) view.findViewById(R.id.popup);
        TextView name = (TextView) view.findViewById(R.id.songName);
        TextView artist = (TextView) view.findViewById(R.id.artist);
        TextView duration = (TextView) view.findViewById(R.id.length);
        Sound song = sounds.get(position);
        // The duration is seconds, scaled to milliseconds for Date. Example: 185 s gives 185,000
        // ms, which formats as "03:05".
        duration.setText(sdf.format(new Date(song.getDuration() * 1000)));
        final ImageView imageView = (ImageView) view.findViewById(R.id.cover);

        // Both branches set a background because a recycled row keeps whatever the previous
        // position left on it.
        if (mapClicked.size() > 0 && mapClicked.get(position) != null) {
            view.setBackgroundResource(Constants.SONG_BORDER_DRAWABLE[numberTheme]);
        } else {
            view.setBackgroundColor(view.getContext().getResources().getColor(Constants.BACKGROUND_COLOR[numberTheme]));
        }

        // Resets the marker, popup icon and cover to theme defaults first, so a reused row never
        // keeps another song's image while the new one loads.
        play.setBackgroundResource(Constants.EQUALIZER_ANIMATION_DRAWABLE[numberTheme]);
        popup.setBackgroundResource(Constants.MORE_POPUP_IMAGE[numberTheme]);
        imageView.setImageResource(Constants.ALBUM_IMAGE[numberTheme]);
        // Marks the song this view now shows, so a cover loaded for an earlier bind is dropped.
        imageView.setTag(song);

        // Falls back to the theme album image when the cover URI is empty; RGB_565 stores 2 bytes
        // per pixel instead of 4.
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showImageForEmptyUri(Constants.ALBUM_IMAGE[numberTheme])
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        name.setText(song.getTitle());
        artist.setText(song.getArtist());

        // A row counts as current if the service's nonzero current id equals the song's id, or,
        // while the service is playing, if its current sound has the same URL. URL matching is
        // what lets id-0 songs be recognised.
        if ((JustMusicApplication.getSevice().getCurrentSoundId() != 0 && JustMusicApplication.getSevice().getCurrentSoundId() == sounds.get(position).getIdSound())
                || (JustMusicApplication.getSevice().isPlaying() && JustMusicApplication.getSevice().getCurrentSound() != null
                && sounds.get(position).getUrl().equals(JustMusicApplication.getSevice().getCurrentSound().getUrl()))) {
            AnimationDrawable frameAnimation =
                    (AnimationDrawable) play.getBackground();
            play.setVisibility(View.VISIBLE);
            frameAnimation.start();

        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not
            // shift.
            play.setVisibility(View.INVISIBLE);

        }
        if (isCoversEnabled) {

            // Selected rows show the checked image. It is scaled to the view only when the view
            // has already been measured; on a first bind its width and height are 0, so the
            // resource is set directly.
            if (mapClicked.size() > 0 && mapClicked.get(position) != null) {
                if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {
                    imageView.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                            Constants.CHECKED_IMAGE[numberTheme]), imageView.getWidth(), imageView.getHeight(), false));
                } else {
                    imageView.setImageResource(Constants.CHECKED_IMAGE[numberTheme]);
                }
            } else if (song.getIdSound() == 0) {
                // A hit is shown at once, scaled to the measured view if possible. A miss starts a
                // MetaDataLoader, which fills the cache later.
                if (bitmapCache.get(position) == null) {
                    new MetaDataLoader(position, imageView);
                } else {
                    Bitmap bitmap = (Bitmap) bitmapCache.get(position);
                    if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {
                        imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, imageView.getWidth(), imageView.getHeight(), false));
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            } else {
                ImageLoader.getInstance().displayImage(song.getCover(), imageView, imageOptions);
            }
        } else {
            // With covers turned off in the shared preferences, the cover view takes no space at
            // all.
            imageView.setVisibility(View.GONE);
        }

        // The download area from the shared row layout is always hidden in this list.
        view.findViewById(R.id.download_layout).setVisibility(View.GONE);

        if (mapClicked.size() > 0 && mapClicked.get(position) != null)
            popup.setVisibility(View.GONE);
        else
            popup.setVisibility(View.VISIBLE);


        // New listeners are made on every bind because each captures this bind's position, and the
        // row view is reused for other positions.
        popup.setOnClickListener(new SongClick(position));
        view.findViewById(R.id.popupLayout).setOnClickListener(new SongClick(position));
        view.setOnClickListener(new Click(position));
        view.findViewById(R.id.popupLayout).setOnClickListener(new SongClick(position));
        popup.setOnClickListener(new SongClick(position));
        // Returning true consumes the long press, so the row's ordinary click listener does not
        // also run.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longClick(position);
                return true;
            }
        });
    }

    /**
     * Deletes by song id when it is nonzero and by URL for id-0 songs, in both cases scoped to the
     * song's playlist. The sounds list is not changed here: the owner is expected to refresh after
     * deleted(). If the DAO throws, the trace is printed and deleted() is not called.
     */
    private void delete(final Sound sound) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, Constants.DIALOG_THEME[numberTheme]);
        builder.setTitle(context.getString(R.string.warning));
        builder.setMessage(context.getString(R.string.deleting));
        builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (sound.getIdSound() != 0)
                        HelperFactory.getHelper().getSoundDao().deleteSound(Integer.valueOf(sound.getIdSound()), sound.getIdPlaylist());
                    else
                        HelperFactory.getHelper().getSoundDao().deleteSound(sound.getUrl(), sound.getIdPlaylist());
                    listener.deleted();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(context.getString(R.string.no), null);
        builder.setCancelable(true);
        builder.show();

    }

    /**
     * True only when an active network exists and reports itself both connected and available.
     */
    private boolean internetEnabled() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null
                && activeNetworkInfo.isConnected()
                && activeNetworkInfo.isAvailable();
    }

    /**
     * When nothing is playing, the service gets the whole list, the playlist flag and a start
     * position, then init(). When the tapped song is already current (same nonzero id, or same URL
     * for an id-0 song), the service only moves to that position without init(), and the
     * listener's startPlayer() is called. Any other song reinitialises the service. All three
     * paths end in startPlay().
     */
    private void play(int position) throws Exception {
        if (!JustMusicApplication.getSevice().isPlaying()) {
            JustMusicApplication.getSevice().setSounds(sounds);
            JustMusicApplication.getSevice().setIsPlaylist(true);
            JustMusicApplication.getSevice().setInitPosition(position);
            JustMusicApplication.getSevice().init();
        } else {
            if ((sounds.get(position).getIdSound() == JustMusicApplication.getSevice().getCurrentSoundId()
                    && sounds.get(position).getIdSound() != 0) ||
                    (sounds.get(position).getUrl().equals(JustMusicApplication.getSevice().getCurrentSound().getUrl())
                            && sounds.get(position).getIdSound() == 0)) {
                JustMusicApplication.getSevice().setSounds(sounds);
                JustMusicApplication.getSevice().setIsPlaylist(true);
                JustMusicApplication.getSevice().currentSound(position);
                if(listener != null){
                    listener.startPlayer();
                }
            } else {
                JustMusicApplication.getSevice().setSounds(sounds);
                JustMusicApplication.getSevice().setIsPlaylist(true);
                JustMusicApplication.getSevice().setInitPosition(position);
                JustMusicApplication.getSevice().init();
            }
        }
        JustMusicApplication.getSevice().startPlay();

    }

    /**
     * Owner callbacks: deleted() after a successful DAO removal, and startPlayer() when the song
     * already current is tapped again.
     */
    public interface OnSongDeleting extends OnAdapterLongClickListener {
        @Override
        void deleted();

        void startPlayer();
    }

    /**
     * Holds only the row root; child views are found during bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
        }
    }

    /**
     * Tapping a row plays it outside selection mode and toggles its selection inside it.
     */
    private class Click implements View.OnClickListener {
        private final int position;

        public Click(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (mapClicked.size() == 0) {

                // A song with an id is playable offline only if its file exists in the app's
                // hidden folder on external storage, named by that id. With no network and no such
                // file it shows the check_inet toast instead. Id-0 songs always go to play().
                File file = new File(Environment.getExternalStorageDirectory(), ".JustMusic/" + sounds.get(position).getIdSound() + ".mp3");
                if (!internetEnabled() && !file.exists() && sounds.get(position).getIdSound() != 0)
                    Toast.makeText(context, context.getString(R.string.check_inet), Toast.LENGTH_LONG).show();
                else
                    try {
                        play(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            } else {
                longClick(position);
            }
        }
    }

    /**
     * Handles both the popup icon and its surrounding layout; taps are ignored while any row is
     * selected.
     */
    private class SongClick implements View.OnClickListener {

        private final int position;

        public SongClick(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (mapClicked.size() == 0) {
                switch (v.getId()) {
                    case R.id.popup:
                        showPopup(v);
                        break;
                    case R.id.popupLayout:
                        showPopup(v);
                        break;
                }
            }
        }

        public void showPopup(View v) {
            // The context must be a MainActivity, because its popup theme is read by cast; any
            // other context would throw ClassCastException here.
            PopupMenu popupMenu = new PopupMenu(((MainActivity) context).getContextThemePopupMenu(), v);
            Menu menu = popupMenu.getMenu();
            popupMenu.getMenuInflater().inflate(R.menu.popup, menu);
            // Item 1 of the popup menu is always hidden in this adapter.
            popupMenu.getMenu().getItem(1).setVisible(false);
            final Sound sound = sounds.get(position);
            boolean wasPlaying = false;
            // Uses the same current-song test as onBindViewHolder. The result is fixed when the
            // menu opens, so the first item toggles between stop and play based on that moment,
            // even if playback changes before the tap.
            if ((JustMusicApplication.getSevice().getCurrentSoundId() != 0 && JustMusicApplication.getSevice().getCurrentSoundId() == sounds.get(position).getIdSound())
                    || (JustMusicApplication.getSevice().isPlaying() && JustMusicApplication.getSevice().getCurrentSound() != null
                    && sounds.get(position).getUrl().equals(JustMusicApplication.getSevice().getCurrentSound().getUrl()))) {
                popupMenu.getMenu().getItem(0).setTitle(R.string.stop);
                wasPlaying = true;
            } else {
                popupMenu.getMenu().getItem(0).setTitle(R.string.play);
            }
            final boolean finalWasPlaying = wasPlaying;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            delete(sound);
                            return true;
                        case R.id.play:
                            // Applies the same offline check as a row tap before stopping or
                            // playing.
                            File file = new File(Environment.getExternalStorageDirectory(), ".JustMusic/" + sounds.get(SongClick.this.position).getIdSound() + ".mp3");
                            if (!internetEnabled() && !file.exists() && sound.getIdSound() != 0) {
                                Toast.makeText(context, context.getString(R.string.check_inet), Toast.LENGTH_LONG).show();
                                return true;
                            } else if (finalWasPlaying) {
                                JustMusicApplication.getSevice().stopPlay();
                                return true;
                            } else
                                try {
                                    play(SongClick.this.position);
                                    return true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return true;
                                }
                        // Shares the song's artist and title with the market link as plain text
                        // through a system chooser.
                        case R.id.share:
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.listen) + " " + sound.getArtist() + " - " + sound.getTitle() + " " +
                                    context.getString(R.string.inJsutMusic) + "\n" + context.getString(R.string.market_link));
                            shareIntent.setType("text/plain");
                            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.shareWith)));
                            return true;
                        // Shares only the app text and market link, not the song.
                        case R.id.sharePlayer:
                            Intent share = new Intent(android.content.Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.shareText) + "\n" + context.getString(R.string.market_link));
                            share.setType("text/plain");
                            context.startActivity(Intent.createChooser(share, context.getString(R.string.shareWith)));
                            return true;
                        // Copies "artist - title | Just Music - link" to the clipboard and
                        // confirms with a short toast.
                        case R.id.copy:
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

                            // Creates a new text clip to put on the clipboard
                            ClipData clip = ClipData.newPlainText("label", sound.getArtist() + " - " + sound.getTitle() + " | Just Music - " + context.getString(R.string.market_link));

                            // Set the clipboard's primary clip.
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show();
                            return true;
                        // Returning false leaves unknown items to other handlers.
                        default:
                            return false;
                    }
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Loads a cover through MetadataRetriever for a song with id 0 and fills both the view and the
     * position cache, unless the view shows another song by then. A null bitmap or onError leaves
     * the default album image in place.
     */
    private class MetaDataLoader {

        /**
         * The loader object is not kept; it only starts a MetadataRetriever whose callback does
         * the work.
         */
        private MetaDataLoader(final int position, final ImageView imageView) {
            final Sound sound = sounds.get(position);
            MetadataRetriever mr = new MetadataRetriever(context, sound, new MetadataRetriever.OnMetadataRetrieverListener() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    // The identity check against the view's tag drops a result that arrives after
                    // the view has been rebound to another song.
                    if (bitmap != null && imageView.getTag() == sound) {
                        Bitmap scalledBitmap = null;
                        if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {
                            scalledBitmap = Bitmap.createScaledBitmap(bitmap, imageView.getWidth(), imageView.getHeight(), false);
                            imageView.setImageBitmap(scalledBitmap);
                        } else {
                            imageView.setImageBitmap(bitmap);
                        }
                        // Only the first bitmap stored for a position is kept. The scaled copy is
                        // cached when the view had a size, so later binds reuse the already scaled
                        // bitmap.
                        synchronized (bitmapCache) {
                            if (bitmapCache.get(position) == null) {
                                if (scalledBitmap == null) {
                                    bitmapCache.put(position, bitmap);
                                } else {
                                    bitmapCache.put(position, scalledBitmap);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onError(Sound sound) {

                }
            });
            // Starts the retrieval; the cover shows only when onSuccess runs with a bitmap.
            mr.execute();
        }
    }
}
