/*
 * Binds a list of songs to RecyclerView rows and turns row taps into playback on the shared
 * service, popup-menu actions or multi-select. A long press starts selection mode. While
 * mapClicked is non-empty, taps toggle entries and report them to the listener, and rows redraw
 * with a border and a check image. Cover art is loaded asynchronously by MetaDataLoader and cached
 * by list position in bitmapCache. setSounds evicts that cache because positions then refer to a
 * different list.
 */
package brivadex.music.player.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.util.LruCache;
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
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.interfaces.OnAdapterClickListener;
import brivadex.music.player.interfaces.OnAdapterLongClickListener;
import brivadex.music.player.sharedpreferences.SharedHelper;
import brivadex.music.player.utils.Constants;
import brivadex.music.player.utils.MetadataRetriever;

public class SongFilesAdapter extends RecyclerView.Adapter<SongFilesAdapter.ViewHolder> implements OnAdapterLongClickListener {

	private static final String TAG_POSITION = "position";
	private List<Sound> sounds = new ArrayList<>();
	/**
	 * Selected songs keyed by adapter position; a non-empty map means selection mode is active,
	 * and the TreeMap keeps values in position order.
	 */
	private Map<Integer, Sound> mapClicked = new TreeMap<>();
	private int numberTheme = JustMusicApplication.getNumberTheme();
	private final Context context;
	private final OnAdapterClickListener listener;
	private final SimpleDateFormat sdf;

	private final boolean isCoversEnabled;

	// Cover bitmaps keyed by list position
	private final LruCache bitmapCache;

	public SongFilesAdapter(Context context, List<Sound> sounds, OnAdapterClickListener listener) {
		this.sounds = sounds;
		this.context = context;
		this.listener = listener;
		// UTC keeps the local offset out of the formatted duration, so 245 seconds shows as
		// "04:05"; only minutes within an hour are shown, so 3,700 seconds shows as "01:40".
		sdf = new SimpleDateFormat("mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		isCoversEnabled = SharedHelper.getSharedPreferences().isCoversEnabled();

		int cacheSize = 5 * 1024 * 1024;
		// Capacity is counted in bytes because sizeOf returns each bitmap's byte count, so the
		// cache holds about 5 MB of covers.
		bitmapCache = new LruCache(cacheSize) {
			protected int sizeOf(Object key, Object value) {
				return ((Bitmap) value).getByteCount();
			}

			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				if (oldValue.isRecycled()) {
					oldValue.recycle();
				}
			}
		};
	}

	@Override
	public void clearAll() {
		// The key set is taken from the old map before the field is replaced, so each previously
		// selected row can still be redrawn in its unselected state.
		Set keys = mapClicked.keySet();
		mapClicked = new TreeMap<>();
		for (Object key : keys) {
			notifyItemChanged((Integer) key);
		}
	}

	@Override
	public void deleted() {

	}

	public void setSounds(List<Sound> sounds) {
		this.sounds = sounds;
		// Covers and selections are keyed by position, so they belong to the previous list.
		bitmapCache.evictAll();
		// Ends selection mode through the listener if any rows were selected.
		if (mapClicked.size() > 0) listener.onLongClickFinish();
	}

	@Override
	public int getItemCount() {
		return (sounds == null) ? 0 : sounds.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.songs_layout, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		// Stored on the holder so the long-click listener reads the position this view currently
		// shows, not the one captured at an earlier bind.
		holder.position = position;
		final Sound song = sounds.get(position);
		holder.duration.setText(sdf.format(new Date(song.getDuration() * 1000)));

		// Selected rows hide the overflow button, and the popup itself is ignored while any
		// selection exists.
		if (mapClicked.size() > 0 && mapClicked.get(position) != null) {
			holder.popup.setVisibility(View.GONE);
		} else {
			holder.popup.setVisibility(View.VISIBLE);
		}

		if (mapClicked.size() > 0 && mapClicked.get(position) != null) {
			holder.itemView.setBackgroundResource(Constants.SONG_BORDER_DRAWABLE[numberTheme]);
		} else {
			holder.itemView.setBackgroundColor(context.getResources().getColor(Constants.BACKGROUND_COLOR[numberTheme]));
		}

		holder.play.setBackgroundResource(Constants.EQUALIZER_ANIMATION_DRAWABLE[numberTheme]);
		holder.popup.setBackgroundResource(Constants.MORE_POPUP_IMAGE[numberTheme]);

		if (isCoversEnabled) {
			// Marks the song this view now shows, so a cover loaded for an earlier bind is dropped.
			holder.cover.setTag(song);

			// A selected row shows the theme's check image in place of the cover, scaled to the
			// view once it has been laid out.
			if (mapClicked.size() > 0 && mapClicked.get(position) != null) {
				if (holder.cover.getWidth() > 0 && holder.cover.getHeight() > 0) {
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), Constants.CHECKED_IMAGE[numberTheme]), holder.cover.getWidth(),
							holder.cover.getHeight(), false);
					holder.cover.setImageBitmap(scaledBitmap);
				} else {
					holder.cover.setImageResource(Constants.CHECKED_IMAGE[numberTheme]);
				}
			} else {
				// On a cache miss the old image is cleared first so a recycled view does not
				// briefly show another song's cover.
				if (bitmapCache.get(position) == null) {
					holder.cover.setImageDrawable(null);
					new MetaDataLoader(position, holder.cover);
				} else {
					Bitmap bitmap = (Bitmap) bitmapCache.get(position);
					holder.cover.setImageBitmap(bitmap);
				}
			}
		} else {
			holder.cover.setVisibility(View.GONE);
		}

		holder.name.setText(song.getTitle());
		holder.name.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[numberTheme]));

		holder.artist.setText(song.getArtist());
		holder.artist.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[numberTheme]));

		// The equalizer animation runs only on the row whose URL matches the service's current
		// sound while it is playing.
		if (JustMusicApplication.getSevice() != null && JustMusicApplication.getSevice().isPlaying() && JustMusicApplication.getSevice().getCurrentSound() != null
				&& JustMusicApplication.getSevice().getCurrentSound().getUrl().equals(song.getUrl())) {
			AnimationDrawable frameAnimation = (AnimationDrawable) holder.play.getBackground();
			holder.play.setVisibility(View.VISIBLE);

			frameAnimation.start();
		} else {
			holder.play.setVisibility(View.INVISIBLE);
		}

		holder.itemView.findViewById(R.id.download_layout).setVisibility(View.GONE);

		// A new listener is created on each bind so it captures the position being bound.
		holder.itemView.setOnClickListener(new Click(position));
		holder.itemView.findViewById(R.id.popupLayout).setOnClickListener(new SongClick(position));
		holder.popup.setOnClickListener(new SongClick(position));
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press only starts selection mode; once a selection exists, further
				// changes go through Click.
				if (mapClicked.size() == 0) {
					mapClicked.put(holder.position, sounds.get(holder.position));
					listener.onLongClickStart(sounds.get(holder.position), SongFilesAdapter.this, false);
					notifyItemChanged(holder.position);
				}
				return true;
			}
		});
	}

	/**
	 * The tapped song counts as the current one when its id matches and is non-zero, or, for id 0,
	 * when its URL matches. In that case the service only switches to it and the listener opens
	 * the player. Any other case reloads the list and reinitializes at the position. startPlay
	 * runs in every branch.
	 */
	private void play(int position) throws Exception {

		if (!JustMusicApplication.getSevice().isPlaying()) {
			JustMusicApplication.getSevice().setSounds(sounds);
			JustMusicApplication.getSevice().setInitPosition(position);
			JustMusicApplication.getSevice().init();
		} else {
			if ((sounds.get(position).getIdSound() == JustMusicApplication.getSevice().getCurrentSoundId()) && (sounds.get(position).getIdSound() != 0)
					|| (sounds.get(position).getUrl().equals(JustMusicApplication.getSevice().getCurrentSound().getUrl())) && sounds.get(position).getIdSound() == 0) {
				JustMusicApplication.getSevice().setSounds(sounds);
				JustMusicApplication.getSevice().currentSound(position);
				if (listener != null)
					listener.startPlayer();
			} else {
				JustMusicApplication.getSevice().setSounds(sounds);
				JustMusicApplication.getSevice().setInitPosition(position);
				JustMusicApplication.getSevice().init();
			}
		}

		JustMusicApplication.getSevice().startPlay();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		ImageView cover;
		ImageView play;
		ImageView popup;
		TextView name;
		TextView artist;
		TextView duration;
		int position;

		public ViewHolder(View v) {
			super(v);
			cover = (ImageView) v.findViewById(R.id.cover);
			play = (ImageView) v.findViewById(R.id.playingSong);
			popup = (ImageView) v.findViewById(R.id.popup);
			name = (TextView) v.findViewById(R.id.songName);
			artist = (TextView) v.findViewById(R.id.artist);
			duration = (TextView) v.findViewById(R.id.length);
		}
	}

	private class SongClick implements View.OnClickListener {
		private final int position;

		public SongClick(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The menu opens only outside selection mode; both the overflow icon and its
			// surrounding layout lead to the same popup.
			if (mapClicked.size() == 0) {
				switch (v.getId()) {
				case R.id.popup:
					showPopup(v);
					break;
				case R.id.popupLayout:
					showPopup(v);
					break;
				default:
					break;
				}
			}
		}

		public void showPopup(View v) {

			PopupMenu popupMenu = new PopupMenu(((MainActivity) context).getContextThemePopupMenu(), v);
			Menu menu = popupMenu.getMenu();
			popupMenu.getMenuInflater().inflate(R.menu.popup, menu);
			// The sixth menu item is hidden.
			popupMenu.getMenu().getItem(5).setVisible(false);

			final Sound song = sounds.get(position);
			// The first item is labelled Stop or Play from the playback state when the menu opens,
			// and that captured state decides the action even if playback changes before it is
			// tapped.
			boolean playing = false;
			if (JustMusicApplication.getSevice().isPlaying() && JustMusicApplication.getSevice().getCurrentSound() != null
					&& JustMusicApplication.getSevice().getCurrentSound().getUrl().equals(song.getUrl())) {
				popupMenu.getMenu().getItem(0).setTitle(R.string.stop);
				playing = true;
			} else {
				popupMenu.getMenu().getItem(0).setTitle(R.string.play);
			}
			final boolean isPlaying = playing;

			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
					case R.id.play:

						if (isPlaying) {
							JustMusicApplication.getSevice().stopPlay();
						} else {
							try {
								play(position);
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
							}
						}

						break;
					case R.id.playlist:
						listener.startDialog(song);
						break;
					case R.id.share:
						Intent share = new Intent(Intent.ACTION_SEND);
						share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.listen) + " " + song.getArtist() + " - " + song.getTitle() + " " + context.getString(R.string.inJsutMusic) + "\n"
								+ context.getString(R.string.market_link));
						share.setType("text/plain");
						context.startActivity(Intent.createChooser(share, context.getString(R.string.shareWith)));
						break;
					case R.id.copy:
						ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("label", song.getArtist() + " - " + song.getTitle() + " | Just Music - " + context.getString(R.string.market_link));
						clipboard.setPrimaryClip(clip);
						Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show();
						break;
					case R.id.sharePlayer:
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.shareText) + "\n" + context.getString(R.string.market_link));
						intent.setType("text/plain");
						context.startActivity(Intent.createChooser(intent, context.getString(R.string.shareWith)));
						break;
					default:
						return false;
					}
					return true;
				}
			});
			popupMenu.show();
		}

	}

	private class Click implements View.OnClickListener {
		private final int position;

		public Click(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Outside selection mode a tap plays the song; inside it the tap toggles the row.
			if (mapClicked.size() == 0) {
				JustMusicApplication.getSevice().setSounds(sounds);
				try {
					play(position);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
				}
			} else {
				if (mapClicked.get(position) == null) {
					mapClicked.put(position, sounds.get(position));
				} else {
					mapClicked.remove(position);
				}
				// Removing the last selected row ends selection mode. Otherwise the listener gets
				// the selected songs in position order, for example positions 7 and 2 arrive as
				// [song 2, song 7].
				if (mapClicked.size() == 0) {
					listener.onLongClickFinish();
				} else {
					listener.onLongClickContinue(new ArrayList<>(mapClicked.values()));
				}
				notifyItemChanged(position);

			}
		}

	}

	/**
	 * Loads the cover for one position through MetadataRetriever and applies it only if the view
	 * still shows the same song.
	 */
	private class MetaDataLoader {
		private MetaDataLoader(final int position, final ImageView imageView) {
			final Sound sound = sounds.get(position);
			MetadataRetriever mr = new MetadataRetriever(context, sound, new MetadataRetriever.OnMetadataRetrieverListener() {

				@Override
				public void onError(Sound sound) {

				}

				@Override
				public void onSuccess(Bitmap bitmap) {
					// The tag is compared by reference against the Sound captured at load time, so
					// a view rebound to another song drops this result.
					if (bitmap != null && imageView.getTag() == sound) {

						Bitmap scaledBitmap = null;
						if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {
							scaledBitmap = Bitmap.createScaledBitmap(bitmap, imageView.getWidth(), imageView.getHeight(), false);
							imageView.setImageBitmap(scaledBitmap);
						} else {
							imageView.setImageBitmap(bitmap);
						}

						// The cache is filled only if the position is still empty, and the scaled
						// bitmap is stored when one was made so later binds reuse the view-sized
						// image.
						synchronized (bitmapCache) {
							if (bitmapCache.get(position) == null) {
								try {
									if (scaledBitmap == null) {
										bitmapCache.put(position, bitmap);
									} else
										bitmapCache.put(position, scaledBitmap);
								} catch (Exception e) {
								}
							}
						}

					}
				}
			});
			mr.execute();
		}
	}
}
