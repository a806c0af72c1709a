/*
 * Shows playlists as themed cards, each with a name, a cover and a popup menu. A stored cover
 * string is turned into a URI according to its typeCover and displayed through Universal Image
 * Loader. With no stored cover, getCover queries the playlist's sounds and sends an "artist -
 * title" request through RequestTask. getCover then saves the first non-empty result URL and calls
 * onUpdate. Both the popup's delete item and a long press open a confirmation dialog. Confirming
 * removes the playlist and its sound links, then notifies onLongClick.
 */
package brivadex.music.player.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.List;

import brivadex.music.player.JustMusicApplication;
import brivadex.music.player.R;
import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.api.RequestTask;
import brivadex.music.player.db.factory.HelperFactory;
import brivadex.music.player.db.tables.Playlist;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.utils.Constants;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Caches in memory and on disk. RGB_565 stores 2 bytes per pixel instead of the 4 used by
     * ARGB_8888.
     */
    public DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    private final OnClickListener onClickListener;
    private final OnLongClickListener onLongClickListener;
    /**
     * Held by reference and read at bind time, so changes made by the owner show up after a notify
     * call.
     */
    private final List<Playlist> items;
    private final Context context;
    private int numberTheme;

    public PlaylistAdapter(final Context context, final List<Playlist> items, final OnClickListener onClickListener, final OnLongClickListener onLongClickListener) {
        this.context = context;
        this.items = items;
        this.onClickListener = onClickListener;
        this.onLongClickListener = onLongClickListener;
        // Read once, so a later theme change needs a new adapter.
        numberTheme = JustMusicApplication.getNumberTheme();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.playlist_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        View view = holder.view;

        CardView cardView = (CardView) view.findViewById(R.id.cardView);
        cardView.setCardBackgroundColor(context.getResources().getColor(Constants.ACCENT_COLOR[numberTheme]));

        final Playlist playlist = items.get(position);

        TextView name = (TextView) view.findViewById(R.id.name);
        name.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[numberTheme]));
        name.setText(playlist.getName());

        final ImageView imageView = (ImageView) view.findViewById(R.id.cover);

        if (!TextUtils.isEmpty(playlist.getCover())) {
            String cover;

            if (!TextUtils.isEmpty(playlist.getTypeCover())) {
                if (playlist.getTypeCover().equals("file")) {
                    String url = playlist.getCover();
                    int i = url.indexOf("/storage/");
                    cover = "file://" + url.substring(Math.max(i, 0));
                } else if (playlist.getTypeCover().equals("content")) {
                    if (playlist.getCover().contains("media/external"))
                        cover = "content://" + playlist.getCover();
                    else
                        cover = "content://media" + playlist.getCover();
                } else {
                    // Any other type is passed to the image loader unchanged.
                    cover = playlist.getCover();
                }
            } else {
                cover = playlist.getCover();
            }

            ImageLoader.getInstance().displayImage(cover, imageView, imageOptions);
        } else {
            try {
                // Starts the cover search at the playlist's first sound.
                getCover(playlist.getId(), 0);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        ImageView popup = (ImageView) view.findViewById(R.id.playlistPopup);
        popup.setImageResource(Constants.MORE_POPUP_IMAGE[numberTheme]);

        popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v, playlist);
            }
        });

        view.setOnClickListener(new Click(playlist));
        // The same Click handles both gestures: a tap opens the playlist, and a long press goes
        // straight to the delete confirmation.
        view.setOnLongClickListener(new Click(playlist));
    }

    public void showPopup(View v, final Playlist playlist) {
        PopupMenu popupMenu = new PopupMenu(((MainActivity) context).getContextThemePopupMenu(), v);

        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.playlist_popup, menu);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        delete(playlist.getId());
                        return true;
                    case R.id.edit:
                        onClickListener.onEdit(playlist);
                        return true;
                    default:
                        return false;
                }
            }
        });

        popupMenu.show();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnClickListener {
        void onPlaylistClick(Playlist playlist);
        void onEdit(Playlist playlist);
        void onUpdate();
    }

    public interface OnLongClickListener {
        void onLongClick();
    }

    private class Click implements View.OnClickListener, View.OnLongClickListener {
        private final Playlist playlist;

        public Click(Playlist playlist) {
            this.playlist = playlist;
        }

        @Override
        public void onClick(View v) {
            if (onClickListener != null) {
                onClickListener.onPlaylistClick(playlist);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            delete(playlist.getId());
            return true;
        }
    }

    private void delete(final int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Dialog);
        builder.setTitle(context.getString(R.string.warning)).setMessage(R.string.deletePlaylist)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The playlist row is deleted first, then each of its sound links.
                            // Links are removed by idSound when it is non-zero, otherwise by URL.
                            // Any exception stops the remaining steps and is only printed.
                            HelperFactory.getHelper().getPlaylistDAO().deletePlaylist(id);

                            List<Sound> sounds = HelperFactory.getHelper().getSoundDao().getSoundsFromPlaylist(id);
                            if (sounds != null) {
                                for (Sound sound : sounds) {
                                    if (sound.getIdSound() != 0) {
                                        HelperFactory.getHelper().getSoundDao().deleteSound(sound.getIdSound(), id);
                                    } else {
                                        HelperFactory.getHelper().getSoundDao().deleteSound(sound.getUrl(), id);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Reached whether or not the deletion succeeded, so the owner is notified
                        // either way.
                        if (onLongClickListener != null)
                            onLongClickListener.onLongClick();
                    }
                }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Picks the sound at position, or the last one if position is past the end, and requests a
     * cover for it. An empty result moves on to position + 1 while count > position. Trace with 3
     * sounds where every result is empty: positions 0, 1, 2 and 3 are tried, and 3 falls back to
     * index 2, so the last track is queried twice before 3 > 3 stops the search.
     */
    private void getCover(final int id, final int position) throws SQLException {
        List<Sound> sounds = null;
        try {
            // A failed query leaves sounds null, so no request is made and the cover stays empty.
            sounds = HelperFactory.getHelper().getSoundDao().getSoundsFromPlaylist(id);
        } catch (Exception e) {}

        if (sounds != null && sounds.size() != 0) {
            final Sound sound;
            if (sounds.size() > position)
                sound = sounds.get(position);
            else
                sound = sounds.get(sounds.size()-1);

            final int count = sounds.size();
            RequestTask requestTask = new RequestTask(context, RequestTask.Types.COVER, new RequestTask.OnTaskListener() {
                @Override
                public void onSuccess(List<Sound> sounds) {
                    // sounds here is the request's result list, not the playlist's tracks (count),
                    // and it must be non-empty.
                    String url = sounds.get(0).getUrl();

                    try {
                        if (TextUtils.isEmpty(url)) {
                            if (count > position)
                                getCover(id, position + 1);
                        } else {
                            HelperFactory.getHelper().getPlaylistDAO().updatePlaylistCover(id, url);
                            // Runs only after the URL is stored, so the owner reloads a playlist
                            // that now has a cover.
                            onClickListener.onUpdate();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError() {}
            });

            // For example, artist "A" and title "B" give the query "A - B".
            requestTask.setQuery(sound.getArtist() + " - " + sound.getTitle());
            requestTask.execute();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
        }
    }
}
