/*
 * Lists the playback service's queue in a dialog, reusing the song row layout with the cover and
 * overflow areas hidden. The queue is read once when the adapter is created, and a null queue
 * becomes an empty list. Each getView inflates a fresh row and shows title, artist and mm:ss
 * duration. The equalizer animation runs on the row whose index equals the service's current sound
 * position while it is playing.
 */
package brivadex.music.player.adapters;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import brivadex.music.player.JustMusicApplication;
import brivadex.music.player.R;
import brivadex.music.player.db.tables.Sound;

public class TrackListDialogAdapter extends ArrayAdapter {

	private List<Sound> sounds = JustMusicApplication.getSevice().getSounds();
	private final SimpleDateFormat sdf;

	public TrackListDialogAdapter(Context context) {
		super(context, 0);
		if (sounds == null) {
			sounds = new ArrayList<>();
		}
		sdf = new SimpleDateFormat("mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public int getCount() {
		return sounds.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = View.inflate(getContext(), R.layout.songs_layout, null);
		v.findViewById(R.id.cover).setVisibility(View.GONE);
		v.findViewById(R.id.popupLayout).setVisibility(View.GONE);
		Sound song = sounds.get(position);
		((TextView) v.findViewById(R.id.songName)).setText(song.getTitle());
		((TextView) v.findViewById(R.id.artist)).setText(song.getArtist());
		((TextView) v.findViewById(R.id.length)).setText(sdf.format(new Date(song.getDuration() * 1000)));
		ImageView play = ((ImageView) v.findViewById(R.id.playingSong));
		play.setBackgroundResource(R.drawable.equalizer_white_animation);

		// The playing row is matched by its index in the queue rather than by URL, which holds
		// because this list is the service's own queue.
		if (JustMusicApplication.getSevice().isPlaying() && JustMusicApplication.getSevice().getCurrentSound() != null
				&& JustMusicApplication.getSevice().getCurrentSoundPosition() == position) {
			AnimationDrawable frameAnimation = (AnimationDrawable) play.getBackground();
			play.setVisibility(View.VISIBLE);
			frameAnimation.start();
		} else {
			play.setVisibility(View.INVISIBLE);
		}
		return v;
	}
}
