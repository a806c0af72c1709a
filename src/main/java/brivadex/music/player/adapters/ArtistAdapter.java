/*
 * Lists groups of sounds from a SoundMap, one row per key, using the first sound of each group for
 * the row's artwork. When isFolder is set, each row also gets a popup that hides its folder.
 * Artwork loads asynchronously through MetadataRetriever. Tagging each ImageView with its bound
 * Sound lets late results for a recycled row be ignored. Row clicks pass the key and its sound
 * list to ArtistListener.open. Hiding a folder stores a flag in SharedHelper, then calls
 * ArtistListener.hide.
 */
package brivadex.music.player.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.io.File;
import java.util.List;

import brivadex.music.player.R;
import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.sharedpreferences.SharedHelper;
import brivadex.music.player.utils.Constants;
import brivadex.music.player.utils.MetadataRetriever;
import brivadex.music.player.utils.SoundMap;

public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ViewHolder> {

    /**
     * The owner's callbacks: open on a row click, hide after a folder is marked hidden.
     */
    private final ArtistListener listener;
    private final Context context;
    /**
     * Positions map to entries through getKey and getValue. setSoundMap only swaps this reference;
     * it does not refresh the list.
     */
    private SoundMap<String, List<Sound>> map;
    private final boolean isFolder;
    /**
     * Nothing here assigns it, so it keeps the int default 0 when onError uses it to index
     * Constants.ALBUM_IMAGE.
     */
    private int numberTheme;

    public ArtistAdapter(final Context context, final ArtistListener listener, SoundMap<String, List<Sound>> map, boolean isFolder) {
        this.context = context;
        this.listener = listener;
        this.map = map;
        this.isFolder = isFolder;
    }

    public void setSoundMap(SoundMap<String, List<Sound>> map) {
        this.map = map;
    }

    @Override
    public int getItemCount() {
        return map.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.simple_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        View view = holder.view;

        final ImageView imageView = (ImageView) view.findViewById(R.id.cover);
        imageView.setVisibility(View.VISIBLE);

        final TextView name = (TextView) view.findViewById(R.id.text1);

        String artist = map.getKey(position);

        // Each group must hold at least one sound, or get(0) throws IndexOutOfBoundsException.
        final Sound sound = map.getValue(position).get(0);
        // Marks the track this view now shows, so artwork loaded for an earlier bind is dropped.
        imageView.setTag(sound);

        MetadataRetriever mr = new MetadataRetriever(context, sound, new MetadataRetriever.OnMetadataRetrieverListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // Identity check: if the view has been rebound to another sound since this request
                // began, the result is dropped.
                if (imageView.getTag() != sound) return;
                if (bitmap != null) {
                    // Scales only after layout. Before layout the width and height are 0, and
                    // createScaledBitmap rejects zero dimensions.
                    if (imageView.getWidth() > 0 && imageView.getHeight() > 0)
                        imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, imageView.getWidth(), imageView.getHeight(), false));
                    else
                        imageView.setImageBitmap(bitmap);
                } else {
                    // A null bitmap means no artwork was found, so the default ic_album image is
                    // shown.
                    if (imageView.getWidth() > 0 && imageView.getHeight() > 0)
                        imageView.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_album), imageView.getWidth(), imageView.getHeight(), false));
                    else
                        imageView.setImageResource(R.drawable.ic_album);
                }
            }

            @Override
            public void onError(Sound sound) {
                // Here sound is the callback's own parameter, which shadows the bound track, so
                // the tag is compared against the Sound the retriever reports.
                if (imageView.getTag() != sound) return;
                if (imageView.getWidth() > 0 && imageView.getHeight() > 0)
                    imageView.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), Constants.ALBUM_IMAGE[numberTheme]), imageView.getWidth(), imageView.getHeight(), false));
                else
                    imageView.setImageResource(Constants.ALBUM_IMAGE[numberTheme]);
            }
        });
        // If starting the retriever throws, the row falls back to ic_album instead of staying
        // blank.
        try {
            mr.execute();
        } catch (Exception e) {
            imageView.setImageResource(R.drawable.ic_album);
        }

        name.setText(artist);

        // isFolder is fixed per adapter, so either every row shows the popup or none does.
        if (isFolder) {
            view.findViewById(R.id.popup).setVisibility(View.VISIBLE);
            view.findViewById(R.id.popup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null && map != null) {
                        try {
                            // The folder name is the parent directory of the group's first file.
                            // For example, "/storage/music/Rock/a.mp3" gives "Rock". A null URL or
                            // a missing parent throws, the exception is swallowed, and the click
                            // does nothing.
                            showPopup(v, new File(map.getValue(position).get(0).getUrl()).getParentFile().getName(), position);
                        } catch (Exception e) {}
                    }
                }
            });
        }

        view.setOnClickListener(new Click(artist));
    }

    public void showPopup(View v, final String folder, final int position) {
        // The context must be a MainActivity, or this cast throws ClassCastException.
        PopupMenu popupMenu = new PopupMenu(((MainActivity) context).getContextThemePopupMenu(), v);

        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.folder_popup, menu);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.hide:
                        new AlertDialog.Builder(context, R.style.Dialog)
                                .setMessage(R.string.hideTracksAsk)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the persisted show flag changes; the map itself is
                                        // left as it is. notifyItemRemoved uses the position
                                        // captured at bind time, and hide lets the listener react.
                                        SharedHelper.getSharedPreferences().setShowFolders(folder, false);
                                        notifyItemRemoved(position);
                                        listener.hide();
                                    }
                                }).setNegativeButton(R.string.no, null).show();

                        return true;
                    default:
                        return false;
                }
            }
        });

        popupMenu.show();
    }

    private class Click implements View.OnClickListener {
        private String artist;

        public Click(String artist){
            this.artist = artist;
        }

        @Override
        public void onClick(View v) {
            // Looks the key up at click time, so the list comes from whatever map is current, even
            // after setSoundMap.
            listener.open(artist, map.get(artist));
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
        }
    }

    public interface ArtistListener {
        void hide();
        void open(String artist, List<Sound> sounds);
    }
}
