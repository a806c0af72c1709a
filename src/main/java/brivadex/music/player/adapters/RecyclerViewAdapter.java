/*
 * Drives a RecyclerView list of Sound rows in one of two modes. A chart list (type TOP_CHART)
 * inserts one native ad row after every fifteen songs; a downloaded list (type DOWNLOADED) has no
 * ads. Adapter rows and sound indices differ by the number of ad rows before a row, so bind, click
 * and selection code carry both: the sound index for the sounds list and the row index
 * (realPosition) for mapClicked and notifyItemChanged. mapClicked holds the multi-select state
 * shared by long clicks, taps, row drawing and clearAll; while it is non-empty, taps toggle
 * selection instead of playing or opening menus. Playback goes through the application's service,
 * downloads through the shared Downloader, and ad taps resolve a redirect URL before opening a
 * store link.
 */
package brivadex.music.player.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.inappertising.ads.tracking.ModernTracker;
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
import brivadex.music.player.analytics.AnalyticsHelper;
import brivadex.music.player.db.factory.HelperFactory;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.downloader.Downloader;
import brivadex.music.player.downloader.DownloaderInstance;
import brivadex.music.player.downloader.DownloaderListener;
import brivadex.music.player.interfaces.OnAdapterClickListener;
import brivadex.music.player.interfaces.OnAdapterLongClickListener;
import brivadex.music.player.sharedpreferences.SharedHelper;
import brivadex.music.player.utils.Constants;
import brivadex.music.player.utils.MetadataRetriever;
import brivadex.music.player.utils.NativePubHelper;
import brivadex.music.player.utils.RedirectURL;

import net.pubnative.library.model.NativeAdModel;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {


    /**
     * Type value set only by the five-argument constructor; in this mode pubCount stays 0, the
     * popup keeps its delete item and rows skip the download controls.
     */
    public static final int DOWNLOADED = -1;
    /**
     * Number of ad rows added to the song count in getItemCount: sounds.size()/COUT_ITEM when ads
     * are loaded, e.g. 40 songs give 2 ad rows and 42 rows in all.
     */
    private int pubCount = 0;
    private static final String TAG_POSITION = "position";
    /**
     * Chart list type; the only type in which ad rows are inflated and bound.
     */
    public static final int TOP_CHART = 0;
    /**
     * Ad spacing: rows 15, 30, 45 and so on are ad rows in a TOP_CHART list, as long as the row
     * index divided by this stays within pubCount.
     */
    private static final int COUT_ITEM = 15;
    private final Context context;
    private final int type;
    /**
     * Read once at construction, so a changed preference only shows in a new adapter; when false
     * the cover image view is hidden.
     */
    private final boolean isCoversEnabled;
    private DownloaderListener downloaderListener;
    /**
     * Mirrors the R.bool.full resource; when false the download area on chart rows is hidden.
     */
    private boolean canDownload = true;
    /**
     * Selected rows keyed by adapter row index, not sound index; the TreeMap keeps values in row
     * order for onLongClickContinue. An empty map means selection mode is off.
     */
    private Map<Integer, Sound> mapClicked = new TreeMap<>();
    private OnAdapterClickListener listener;
    /**
     * Shared instance from DownloaderInstance, set only by the six-argument constructor; it stays
     * null for DOWNLOADED lists, whose binding never reaches checkID or the download click.
     */
    private Downloader downloader;
    private List<Sound> sounds;
    private OnAdapterLongClickListener longClickListener;
    /**
     * Formats song durations as minutes and seconds; the constructor explains why it uses UTC.
     */
    private final SimpleDateFormat sdf;
    /**
     * Universal Image Loader options shared by ad icons and cover art: cached in memory and on
     * disk, EXIF orientation applied, decoded as RGB_565 to use two bytes per pixel.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
    /**
     * Theme index read once when the adapter is made; every Constants.*[numberTheme] lookup below
     * uses it to pick theme colours and drawables.
     */
    private int numberTheme = JustMusicApplication.getNumberTheme();

    /**
     * Builds a list of the given type and registers downloaderListener on the shared Downloader so
     * download events reach the caller.
     */
    public RecyclerViewAdapter(final Context context, List<Sound> sounds,
                               DownloaderListener downloaderListener,
                               int type,
                               OnAdapterClickListener listener,
                               OnAdapterLongClickListener longClickListener) {
        this.sounds = sounds;
        this.context = context;
        this.type = type;
        this.downloaderListener = downloaderListener;
        this.listener = listener;
        downloader = DownloaderInstance.getDownloader();
        downloader.setDownloadListener(downloaderListener);

        this.longClickListener = longClickListener;

        // A missing or unreadable R.bool.full resource turns downloading off instead of failing
        // construction.
        try {
            canDownload = context.getResources().getBoolean(R.bool.full);
        } catch (Exception ex) {
            canDownload = false;
        }

        isCoversEnabled = SharedHelper.getSharedPreferences().isCoversEnabled();
        // Durations are formatted as a Date in milliseconds; UTC keeps the local zone offset out
        // of the result, e.g. 245 s gives 04:05. Only minutes within the hour are shown, so 3725 s
        // prints 02:05.
        sdf = new SimpleDateFormat("mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));


        // Ad rows are added only when ads are loaded and there are at least 15 songs. pubCount is
        // fixed here and is not recomputed if the songs or the ad list change later.
        if(NativePubHelper.getAds().size() > 0 && sounds.size() >= COUT_ITEM)
            pubCount = sounds.size()/COUT_ITEM;
        else
            pubCount = 0;

    }


    /**
     * Downloaded-list constructor: no ads, type DOWNLOADED, and no Downloader is fetched. Unlike
     * the other constructor, a missing R.bool.full resource throws here.
     */
    public RecyclerViewAdapter(final Context context, List<Sound> sounds,
                               DownloaderListener downloaderListener,
                               OnAdapterClickListener listener,
                               OnAdapterLongClickListener longClickListener) {

        this.sounds = sounds;
        pubCount = 0;
        this.context = context;
        type = DOWNLOADED;
        this.downloaderListener = downloaderListener;
        this.listener = listener;
        this.longClickListener = longClickListener;

        canDownload = context.getResources().getBoolean(R.bool.full);

        sdf = new SimpleDateFormat("mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        isCoversEnabled = SharedHelper.getSharedPreferences().isCoversEnabled();
    }


    /**
     * Ends selection mode. The old key set is kept, the map is replaced first so that rebinding
     * rows see no selection, and then each previously selected row is refreshed. onLongClickFinish
     * is not called from here.
     */
    public void clearAll() {
        Set<Integer> keys = mapClicked.keySet();

        mapClicked = new TreeMap<>();

        for(int key: keys){
            notifyItemChanged(key);
        }

    }


    /**
     * Toggles selection of one row; position is the sound index and realPosition the adapter row.
     * The first selection calls onLongClickStart with the song and whether this is the downloaded
     * list. Later calls add or remove the row, then report onLongClickFinish when the map empties
     * or onLongClickContinue with the selected songs in row order. The row is rebound each time so
     * its border, check image and popup button follow the map.
     */
    public void longClick(int position, int realPosition){

        if(mapClicked.size() == 0){
            mapClicked.put(realPosition, sounds.get(position));
            listener.onLongClickStart(sounds.get(position), longClickListener, type == DOWNLOADED);
            notifyItemChanged(realPosition);
        } else {

            if(mapClicked.get(realPosition) == null)
                mapClicked.put(realPosition, sounds.get(position));
            else
                mapClicked.remove(realPosition);


            if(mapClicked.size() == 0)
                listener.onLongClickFinish();
            else
                listener.onLongClickContinue(new ArrayList<>(mapClicked.values()));

            notifyItemChanged(realPosition);
        }

    }


    @Override
    public int getItemCount() {
        // Song rows plus interleaved ad rows, e.g. 31 songs with ads loaded give 31 + 31/15 = 33
        // rows.
        return sounds.size() + pubCount;
    }

    /**
     * The second parameter is the view type, which getItemViewType sets to the row position, so
     * the ad layout can be chosen per row with the same test onBindViewHolder uses. In a 40-song
     * chart, row 15 gets native_pub while rows 14 and 16 get songs_layout.
     */
    @Override
    public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int position) {

        View v = null;

        switch (type) {
            case DOWNLOADED:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.songs_layout, parent, false);
                break;

            case TOP_CHART:

                if(NativePubHelper.getAds().size() > 0 && position % COUT_ITEM == 0 && position != 0 && position/COUT_ITEM <= pubCount)
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_pub, parent, false);
                else
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.songs_layout, parent, false);
                break;
        }


        return new ViewHolder(v);
    }

    /**
     * Gives every row its own view type, so a holder is only reused at the same position. This
     * lets onCreateViewHolder see the position and keeps ad and song layouts from being swapped,
     * but holders are never recycled across rows.
     */
    @Override
    public final int getItemViewType(int position) {
        return position;
    }

    /**
     * realPosition is the adapter row; position starts equal to it and is reduced by the ad rows
     * before it to index sounds. Ad rows are filled from NativePubHelper's list; song rows set
     * theme colours, selection look, the playing indicator, download state, cover art and
     * listeners.
     */
    @Override
    public void onBindViewHolder(final RecyclerViewAdapter.ViewHolder holder, final int realPosition) {
        int position = realPosition;

        final View view = holder.view;


        // Same ad-row test as onCreateViewHolder, so the holder here was inflated from native_pub
        // and has the ad views looked up below.
        if(type == TOP_CHART && position % COUT_ITEM == 0 && position != 0 && NativePubHelper.getAds().size() > 0 && position/COUT_ITEM <= pubCount){

                int adPage = (position/COUT_ITEM) % 2;

                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
                TextView title = (TextView) view.findViewById(R.id.title);
                title.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[numberTheme]));
                Button downloadPub = (Button) view.findViewById(R.id.download);
                downloadPub.setBackground(context.getResources().getDrawable(Constants.DOWNLOAD_IMAGE[numberTheme]));

                final RedirectURL redirectURL = new RedirectURL();


                // Ad rows take ads in turn and wrap around the loaded list: with 2 ads, row 15
                // uses ad 1, row 30 uses ad 0 (2 - 2), and row 45 uses ad 1 (3 - 2).
                int adIndex = (position/COUT_ITEM);

                while (NativePubHelper.getAds().size() <= adIndex){
                    adIndex -= NativePubHelper.getAds().size();
                }

                if(adIndex < 0)
                    adIndex = 0;

                final NativeAdModel model = NativePubHelper.getAds().get(adIndex);

                // Hands the row view to the ad model so it can confirm the impression.
                model.confirmImpressionAutomatically(context, view);

                if (icon != null) {
                    ImageLoader.getInstance().displayImage(model.iconUrl, icon, imageOptions);
                }


                // A rating that cannot be read falls back to five stars.
                try {
                    ratingBar.setRating(model.getStoreRating());
                } catch (Exception e) {
                    if (ratingBar != null)
                        ratingBar.setRating(5.0f);
                }

                if (ratingBar != null)
                    ratingBar.setVisibility(View.VISIBLE);

                if (title != null)
                    title.setText(model.title);


                // The ad's click URL is stored before any tap; the button resolves it and
                // showDialogLoading polls the result.
                redirectURL.setResultUrl(model.click_url);

                if(downloadPub != null){
                    downloadPub.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            redirectURL.exec(context, redirectURL.getResultUrl());
                            // Resolution and opening of the store continue in showDialogLoading;
                            // the package name passed is empty.
                            showDialogLoading(redirectURL, "");
                        }
                    });
                }



        } else {

            ImageView play = (ImageView) view.findViewById(R.id.playingSong);
            ImageView popup = (ImageView) view.findViewById(R.id.popup);
            TextView name = (TextView) view.findViewById(R.id.songName);
            name.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[numberTheme]));
            TextView artist = (TextView) view.findViewById(R.id.artist);
            artist.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[numberTheme]));
            TextView duration = (TextView) view.findViewById(R.id.length);
            duration.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[numberTheme]));

            final ImageView imageView = (ImageView) view.findViewById(R.id.cover);

            if (!isCoversEnabled)
               imageView.setVisibility(View.GONE);


            // Selected rows hide the popup button and get the themed border; others get the plain
            // theme background. Both branches run on every bind because a holder keeps the look
            // from its last bind.
            if(mapClicked.size() > 0 && mapClicked.get(realPosition) != null)
                popup.setVisibility(View.GONE);
            else
                popup.setVisibility(View.VISIBLE);


            if(mapClicked.size() > 0 && mapClicked.get(realPosition) != null)
                view.setBackgroundResource(Constants.SONG_BORDER_DRAWABLE[numberTheme]);
            else
                view.setBackgroundColor(view.getContext().getResources().getColor(Constants.BACKGROUND_COLOR[numberTheme]));


            play.setBackgroundResource(Constants.EQUALIZER_ANIMATION_DRAWABLE[numberTheme]);
            popup.setBackgroundResource(Constants.MORE_POPUP_IMAGE[numberTheme]);

            // The row shows the theme placeholder until art loads; when the view is already
            // measured, the bitmap is scaled to its exact size.
            if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {
                Bitmap albumBitmap = BitmapFactory.decodeResource(context.getResources(), Constants.ALBUM_IMAGE[numberTheme]);
                imageView.setImageBitmap(Bitmap.createScaledBitmap(albumBitmap, imageView.getWidth(), imageView.getHeight(), false));
            } else
                imageView.setImageResource(Constants.ALBUM_IMAGE[numberTheme]);

            int adRows = 0;

            // skip the ad rows that precede this item
            if(NativePubHelper.getAds().size() > 0 && position > COUT_ITEM) {
                // E.g. in a chart with pubCount 2, row 16 has one ad row before it and maps to
                // sound 15, and row 31 has two and maps to sound 29. Row 15 itself is an ad row
                // and never reaches here in a chart.
                adRows = position/COUT_ITEM;

                // The cap keeps rows past the last ad from subtracting ads that were never
                // inserted; in a DOWNLOADED list pubCount is 0, so nothing is subtracted.
                if(adRows > pubCount){
                    adRows = pubCount;
                }

                position = position - adRows;

            }

            final Sound song = sounds.get(position);


            // getDuration is in seconds; multiplying by 1000 gives the milliseconds Date expects.
            duration.setText(sdf.format(new Date(song.getDuration() * 1000)));



            if (type != DOWNLOADED) {

                name.setText(song.getTitle());
                artist.setText(song.getArtist());


                ImageView loading = (ImageView) view.findViewById(R.id.loadingSong);
                ProgressBar progress = (ProgressBar) view.findViewById(R.id.progressSong);

                // The equalizer animation shows when the service is playing and this song matches
                // the current one by id or by URL.
                if (JustMusicApplication.getSevice().isPlaying() && JustMusicApplication.getSevice().getCurrentSound() != null &&
                        JustMusicApplication.getSevice().getCurrentSoundId() != -1 && (JustMusicApplication.getSevice().getCurrentSoundId() == song.getIdSound() ||
                        song.getUrl().equals(JustMusicApplication.getSevice().getCurrentSound().getUrl()))) {

                    // The cast needs an animation-list drawable; the EQUALIZER_ANIMATION_DRAWABLE
                    // background was set above.
                    final AnimationDrawable frameAnimation = (AnimationDrawable) play.getBackground();
                    play.setVisibility(View.VISIBLE);
                    frameAnimation.start();
                } else {
                    play.setVisibility(View.INVISIBLE);
                }

                // Download column: a finished song shows a check, a song in the Downloader's list
                // shows the spinner, and anything else gets a download icon wired to SongClick
                // with this row's progress and icon views.
                if (canDownload == true) {
                    if (song.isLoaded()) {
                        loading.setImageResource(R.drawable.ic_action_accept);
                    } else if (checkID(song.getIdSound())) {
                        progress.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                    } else {
                        progress.setVisibility(View.GONE);
                        loading.setVisibility(View.VISIBLE);
                        loading.setImageResource(R.drawable.ic_action_download);
                        SongClick songDownloader = new SongClick(position, progress, loading);
                        loading.setOnClickListener(songDownloader);
                    }
                } else {
                    // Without the full flag the whole download area is hidden.
                    view.findViewById(R.id.download_layout).setVisibility(View.GONE);
                }

            } else {
                name.setText(song.getTitle());
                artist.setText(song.getArtist());


                // Here an id match counts only for ids other than 0; songs with id 0 match by URL
                // alone.
                if (JustMusicApplication.getSevice().isPlaying() && JustMusicApplication.getSevice().getCurrentSound() != null &&
                        JustMusicApplication.getSevice().getCurrentSoundId() != -1 && ((JustMusicApplication.getSevice().getCurrentSoundId() == song.getIdSound() &&
                        song.getIdSound() != 0) ||
                        song.getUrl().equals(JustMusicApplication.getSevice().getCurrentSound().getUrl()))) {
                    final AnimationDrawable frameAnimation = (AnimationDrawable) play.getBackground();
                    frameAnimation.start();
                    play.setVisibility(View.VISIBLE);
                } else {
                    play.setVisibility(View.INVISIBLE);
                }
            }


            // Sound index captured for the listeners; realPosition is passed alongside it for
            // selection.
            final int finalPosition = position;

            // A selected row shows the check image instead of its cover.
            if(mapClicked.size() > 0 && mapClicked.get(realPosition) != null)
                imageView.setImageResource(Constants.CHECKED_IMAGE[numberTheme]);
            else {

                // Songs with id 0 read artwork through MetadataRetriever and fall back to the
                // placeholder on error or on a null bitmap. Other songs load the cover URL through
                // ImageLoader when one is set, and keep the placeholder otherwise.
                if (song.getIdSound() == 0) {
                    new MetadataRetriever(context, song, new MetadataRetriever.OnMetadataRetrieverListener() {
                        @Override
                        public void onError(Sound sound) {

                            if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {
                                Bitmap albumBitmap = BitmapFactory.decodeResource(context.getResources(), Constants.ALBUM_IMAGE[numberTheme]);
                                imageView.setImageBitmap(Bitmap.createScaledBitmap(albumBitmap, imageView.getWidth(), imageView.getHeight(), false));
                            } else
                                imageView.setImageResource(Constants.ALBUM_IMAGE[numberTheme]);

                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            if (bitmap != null) {

                                if (imageView.getWidth() > 0 && imageView.getHeight() > 0)
                                    imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, imageView.getWidth(), imageView.getHeight(), false));
                                else
                                    imageView.setImageBitmap(bitmap);

                            } else {

                                if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {
                                    Bitmap albumBitmap = BitmapFactory.decodeResource(context.getResources(), Constants.ALBUM_IMAGE[numberTheme]);
                                    imageView.setImageBitmap(Bitmap.createScaledBitmap(albumBitmap, imageView.getWidth(), imageView.getHeight(), false));
                                } else
                                    imageView.setImageResource(Constants.ALBUM_IMAGE[numberTheme]);

                            }
                        }
                    }).execute();
                } else if (!TextUtils.isEmpty(song.getCover()))
                    ImageLoader.getInstance().displayImage(song.getCover(), imageView, imageOptions);
            }

            // A tap plays the song, or toggles selection while selection mode is on.
            view.setOnClickListener(new Click(finalPosition, realPosition));



            view.findViewById(R.id.popupLayout).setOnClickListener(new SongClick(finalPosition));
            popup.setOnClickListener(new SongClick(position));

            // Returning true consumes the long press, so no tap follows it.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    longClick(finalPosition, realPosition);

                    return true;
                }
            });

            popup.setOnClickListener(new SongClick(position));

            view.findViewById(R.id.popupLayout).setOnClickListener(new SongClick(position));

        }

    }

    /**
     * Scans the Downloader's current song list for a matching idSound; an empty list returns false
     * at once.
     */
    private boolean checkID(int id) {
        List<Sound> songsDownloading = downloader.getSongs();
        if (songsDownloading.size() != 0) {
            for (int i = 0; i < songsDownloading.size(); i++) {
                if (id == songsDownloading.get(i).getIdSound())
                    return true;
            }
        } else
            return false;
        return false;
    }

    /**
     * Deletes the database row, then the .JustMusic/<idSound>.mp3 file if the folder exists. The
     * listener gets onSuccess(null) on success and onError("") on any exception.
     */
    public void delete(final Sound song) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);

        builder.title(context.getString(R.string.warning));
        builder.content(context.getString(R.string.deleting));
        builder.positiveText(context.getString(R.string.yes));
        builder.negativeText(context.getString(R.string.no));

        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);

                try {
                    HelperFactory.getHelper().getSoundDao().delete(song); // delete sound

                    // Same folder and naming that Click and the play menu check before asking for
                    // a network; if the folder is missing, the file step is skipped.
                    File dir = new File(Environment.getExternalStorageDirectory().toString(), ".JustMusic");
                    if (dir.exists()) {
                        File file = new File(dir, song.getIdSound() + ".mp3");
                        file.delete(); // delete file

                    }

                    downloaderListener.onSuccess(null);

                } catch (Exception e) {
                    downloaderListener.onError("");
                    e.printStackTrace();
                }
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                dialog.dismiss();
            }
        });

        // Dialog background, buttons and text take the colours of the current theme.
        builder.backgroundColorRes(Constants.ACTIONBAR_COLOR[numberTheme])
                .positiveColorRes(Constants.ACCENT_COLOR[numberTheme])
                .negativeColorRes(Constants.ACCENT_COLOR[numberTheme])
                .neutralColorRes(Constants.ACCENT_COLOR[numberTheme])
                .contentColor(context.getResources().getColor(Constants.TEXT_COLOR[numberTheme]))
                .titleColor(context.getResources().getColor(Constants.TEXT_COLOR[numberTheme]));
        builder.show();


    }


    /**
     * True only when there is an active network that is both connected and available; no active
     * network gives false.
     */
    private boolean internetEnabled() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null &&
                activeNetwork.isConnected() && activeNetwork.isAvailable();
    }


    /**
     * Tap handler for song rows; position is the sound index and realPostion the adapter row used
     * for selection.
     */
    private class Click implements View.OnClickListener {
        private final int position;
        private final int realPostion;

        public Click(int position, int realPostion) {
            this.position = position;
            this.realPostion = realPostion;
        }


        @Override
        public void onClick(View v) {

            if(mapClicked.size() == 0) {
                // The offline toast appears only when there is no network, no local copy and the
                // id is not 0; otherwise playback is tried and its exceptions are only printed.
                final File song = new File(Environment.getExternalStorageDirectory(), ".JustMusic/" + sounds.get(position).getIdSound() + ".mp3");

                if (!internetEnabled() && !song.exists() && sounds.get(position).getIdSound() != 0)
                    Toast.makeText(context, context.getString(R.string.check_inet), Toast.LENGTH_LONG).show();
                else
                    try {
                        play(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

            } else {
                longClick(position, realPostion);
            }
        }

    }


    /**
     * Hands the whole list and the tapped index to the service. When nothing plays, the service is
     * initialised at position. When the tapped song is the current one (same non-zero id, or same
     * URL for id 0), it calls currentSound(position) instead of init and asks the listener to open
     * the player. Any other song re-initialises. startPlay runs in every case.
     */
    private void play(final int position) throws Exception {
        if (!JustMusicApplication.getSevice().isPlaying()) {
            JustMusicApplication.getSevice().setSounds(sounds);
            JustMusicApplication.getSevice().setInitPosition(position);
            JustMusicApplication.getSevice().init();
        } else {
            if ((sounds.get(position).getIdSound() == JustMusicApplication.getSevice().getCurrentSoundId() &&
                    sounds.get(position).getIdSound() != 0) || (sounds.get(position).getUrl()
                    .equals(JustMusicApplication.getSevice().getCurrentSound().getUrl()) && sounds.get(position).getIdSound() == 0)) {

                JustMusicApplication.getSevice().setSounds(sounds);
                JustMusicApplication.getSevice().currentSound(position);
                if (listener != null) {
                    listener.startPlayer();
                }
            } else {
                JustMusicApplication.getSevice().setSounds(sounds);
                JustMusicApplication.getSevice().setInitPosition(position);
                JustMusicApplication.getSevice().init();
            }
        }
        JustMusicApplication.getSevice().startPlay();
    }


    /**
     * Handles the download icon and the popup button or area. The one-argument constructor leaves
     * progressBar and imageView null, so it must only be attached to popup views, because the
     * loadingSong case dereferences both.
     */
    private class SongClick implements View.OnClickListener {

        private ProgressBar progressBar;

        private ImageView imageView;

        private final int position;

        public SongClick(int position, ProgressBar progressBar, ImageView imageView) {
            this.progressBar = progressBar;
            this.imageView = imageView;
            this.position = position;
        }

        public SongClick(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            // Taps are ignored while selection mode is on.
            if(mapClicked.size() == 0) {

                final Sound song = sounds.get(position);
                switch (v.getId()) {
                    case R.id.loadingSong:
                        // Queues the song only while the icon is showing and the song is not
                        // downloaded; hiding the icon afterwards blocks a second tap. The
                        // downloader is started only if it is not already running.
                        if (imageView.getVisibility() == View.VISIBLE && !song.isLoaded()) {
                            downloader.setSong(context, song); // queue for download
                            if (downloader.isStarted() == false)
                                downloader.start();
                            progressBar.setVisibility(View.VISIBLE);
                            imageView.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.popup:
                        showPopup(v);
                        break;
                    case R.id.popupLayout:
                        showPopup(v);
                        break;
                }
            }

        }

        /**
         * Builds the row menu with the MainActivity popup theme, so context must be a
         * MainActivity. Item 0 reads Stop or Play depending on whether this song is current, and
         * that state is captured when the menu opens, so choosing it acts on the state that was
         * shown.
         */
        public void showPopup(View v) {
            PopupMenu popupMenu;
            Menu menu;
            popupMenu = new PopupMenu(((MainActivity) context).getContextThemePopupMenu(), v);
            menu = popupMenu.getMenu();
            popupMenu.getMenuInflater().inflate(R.menu.popup, menu);


            // Index 5 is hidden outside the downloaded list, which depends on the item order in
            // R.menu.popup.
            if (type != DOWNLOADED)
                popupMenu.getMenu()
                        .getItem(5) // Position of delete
                        .setVisible(false);

            final Sound song = sounds.get(position);
            boolean isPlaying;
            // A song counts as current by a matching non-zero id even when paused, or by URL while
            // the service is playing.
            if (((JustMusicApplication.getSevice().getCurrentSoundId() != 0 && JustMusicApplication.getSevice().getCurrentSoundId() == song.getIdSound()) ||
                    (JustMusicApplication.getSevice().isPlaying() && JustMusicApplication.getSevice().getCurrentSound() != null && song.getUrl().equals(JustMusicApplication.getSevice().getCurrentSound().getUrl())))) {
                isPlaying = true;
                popupMenu.getMenu().getItem(0).setTitle(R.string.stop);
            } else {
                isPlaying = false;
                popupMenu.getMenu().getItem(0).setTitle(R.string.play);
            }

            final boolean wasPlaying = isPlaying;

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        // Same offline check as Click; otherwise stops the service if the song was
                        // current, or plays it.
                        case R.id.play: {

                            final File file = new File(Environment.getExternalStorageDirectory(), ".JustMusic/" + sounds.get(position).getIdSound() + ".mp3");
                            if (!internetEnabled() && !file.exists() && song.getIdSound() != 0) {
                                Toast.makeText(context, context.getString(R.string.check_inet), Toast.LENGTH_LONG).show();
                                return true;
                            }

                            if (wasPlaying == true) {
                                // Stop Player
                                JustMusicApplication.getSevice().stopPlay();


                            } else {
                                // Start Player
                                try {
                                    play(SongClick.this.position);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }


                            break;
                        }
                        case R.id.playlist:
                            listener.startDialog(song);
                            break;
                        case R.id.share:
                            // Share text is artist - title with app strings and the store link,
                            // sent through a chooser.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.listen) + " " + song.getArtist() + " - " + song.getTitle() + " " + context.getString(R.string.inJsutMusic)
                                    + "\n" + context.getString(R.string.market_link));
                            intent.setType("text/plain");
                            context.startActivity(Intent.createChooser(intent, context.getString(R.string.shareWith)));
                            break;
                        case R.id.delete:
                            delete(song);
                            break;
                        case R.id.copy:
                            // Copies the same song details and store link as plain text and
                            // confirms with a short toast.
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("label", song.getArtist() +
                                    " - " + song.getTitle() + " | Just Music - " + context.getString(R.string.market_link));
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show();
                            break;
                        case R.id.sharePlayer:
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.shareText) + "\n" +
                                    context.getString(R.string.market_link));
                            shareIntent.setType("text/plain");
                            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.shareWith)));
                            break;
                        default:
                            // Unknown items are not consumed.
                            return false;
                    }
                    return true;
                }
            });

            popupMenu.show();
        }


    }

    private void showDialogLoading(final RedirectURL redirectURL, final String packageName){

        View layoutDialog = View.inflate(context,  R.layout.loading_offer_layout, null);
        final AlertDialog alert = new AlertDialog.Builder(context, R.style.Base_Theme_AppCompat_Dialog_Alert)
                .setView(layoutDialog).setCancelable(false)
                .create();

        alert.show();

        final ImageView loadingAnimation = (ImageView) layoutDialog.findViewById(R.id.animation_loading);
        loadingAnimation.setBackgroundResource(R.drawable.animation_loading_appwall);
        final AnimationDrawable animationDrawable = (AnimationDrawable) loadingAnimation.getBackground();
        animationDrawable.start();

        new CountDownTimer(5000, 200) {
            @Override
            public void onTick(long millisUntilFinished) {
                if(redirectURL.getResultUrl()!= null && (redirectURL.getResultUrl().contains("https://play.google.com/") ||
                        redirectURL.getResultUrl().contains("market://"))) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMarket(packageName, redirectURL.getResultUrl());
                            animationDrawable.stop();
                            alert.cancel();
                            // This cancel() is the timer's own, so no further ticks run after the
                            // store opens.
                            cancel();
                        }
                    });

                }
            }

            @Override
            public void onFinish() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // At the deadline the last result is opened even if it is not a store
                        // link, and it may be null.
                        showMarket(packageName, redirectURL.getResultUrl());
                        animationDrawable.stop();
                        alert.cancel();
                        cancel();
                    }
                });

            }
        }.start();

    }


    /**
     * Sends a click event to ModernTracker, records packageName as to-install in shared
     * preferences (initialising them first if needed) and opens the link in a new task. A null
     * link or a missing handler activity ends in the catch.
     */
    private void showMarket(String packageName, String link){


        ModernTracker.getInstance(context).sendEvent(ModernTracker.TrackEvent.CLICK,
                AnalyticsHelper.constructParamsAppWall(context));

        if (SharedHelper.getSharedPreferences() == null) {
            SharedHelper.initSharedPreferences(context);
        }

        SharedHelper.getSharedPreferences().setPackages4Install(packageName, true);

        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context
                    .startActivity(browserIntent);
        }
        catch (Exception e){
            Log.getStackTraceString(e);
        }

    }


    /**
     * Holds only the row root; all child views are looked up again on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;


        public ViewHolder(View v) {
            super(v);
            view = v;
        }
    }
}
