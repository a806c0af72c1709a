/*
 * Fills a details view for the sound the playback service is currently playing. It combines stored
 * Sound fields with tags read by MediaMetadataRetriever and the first track's format read by
 * MediaExtractor. The views are static fields reassigned on every call, so they point at the most
 * recently built view, and setStyle relies on them being looked up before it runs. Failures from
 * the retriever's setDataSource, or from reading the sample rate or channel count, leave getView
 * through its throws clause.
 */
package brivadex.music.player.dialogs;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import brivadex.music.player.JustMusicApplication;
import brivadex.music.player.R;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.utils.Constants;

public class SongDetailsDialog {

	/**
	 * Only minute and second fields are shown, so durations of an hour or more wrap: 3700 seconds
	 * shows as "01:40".
	 */
	private static final String DURATION_FORMAT = "mm:ss";
	private static TextView path;
	private static TextView title;
	private static TextView artist;
	private static TextView album;
	private static TextView duration;
	private static TextView trackN;
	private static TextView yearTextView;
	private static TextView bitrate;
	private static TextView frequency;
	private static TextView channelCount;
	private static TextView pathText;
	private static TextView titleText;
	private static TextView artistText;
	private static TextView albumText;
	private static TextView durationText;
	private static TextView trackNText;
	private static TextView yearText;
	private static TextView bitrateText;
	private static TextView frequencyText;
	private static TextView channelCountText;
	
	public static View getView(Context context) throws Exception{
		View view = View.inflate(context, R.layout.details_dialog, null);
		Sound sound = JustMusicApplication.getSevice().getCurrentSound();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(sound.getUrl());
		SimpleDateFormat sdf = new SimpleDateFormat(DURATION_FORMAT);
        // UTC keeps the local offset out of the result, so a duration formatted as a date from the
        // epoch shows only its own minutes and seconds.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        int number = JustMusicApplication.getNumberTheme();
        path = (TextView) view.findViewById(R.id.path);
        title = (TextView) view.findViewById(R.id.title);
        artist = (TextView) view.findViewById(R.id.artist);
        album = (TextView) view.findViewById(R.id.album);
        duration = (TextView) view.findViewById(R.id.duration);
        trackN = (TextView) view.findViewById(R.id.trackN);
        yearTextView = (TextView) view.findViewById(R.id.year);
        bitrate = (TextView) view.findViewById(R.id.bitrate);
        frequency = (TextView) view.findViewById(R.id.frequency);
        channelCount = (TextView) view.findViewById(R.id.channelCount);
        pathText = (TextView) view.findViewById(R.id.path_text_iew);
        titleText = (TextView) view.findViewById(R.id.title_text_iew);
        artistText = (TextView) view.findViewById(R.id.artist_text_iew);
        albumText = (TextView) view.findViewById(R.id.album_text_iew);
        durationText = (TextView) view.findViewById(R.id.duration_text_iew);
        trackNText = (TextView) view.findViewById(R.id.trackN_text_iew);
        yearText = (TextView) view.findViewById(R.id.year_text_iew);
        bitrateText = (TextView) view.findViewById(R.id.bitrate_text_iew);
        frequencyText = (TextView) view.findViewById(R.id.frequency_text_iew);
        channelCountText = (TextView) view.findViewById(R.id.channel_count_text_iew);
        setStyle(context, number); 
        path.setText(sound.getUrl());
        title.setText(sound.getTitle());
        artist.setText(sound.getArtist());
        album.setText(sound.getAlbum());
        // Duration is stored in seconds: 245 becomes 245000 ms and formats as "04:05".
        duration.setText(sdf.format(new Date(sound.getDuration() * 1000)));
        
        // Track number and year are set only when the tag is present and non-empty; otherwise the
        // layout's own text stays.
        String tagValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
        if (!TextUtils.isEmpty(tagValue)){
        	trackN.setText(tagValue);
        }
        tagValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (!TextUtils.isEmpty(tagValue)){
        	yearTextView.setText(tagValue);
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
        	extractor.setDataSource(sound.getUrl());
        	// Only the first track's format is read.
        	MediaFormat trackFormat = extractor.getTrackFormat(0);
        	// Bitrate gets its own try because a missing key makes getInteger throw. The field
        	// then keeps its layout text, while sample rate and channel count still fill in.
        	try{
        		// MediaFormat reports bits per second, so 320000 becomes 320 kbps; integer
        		// division drops any remainder.
        		int bitRate = trackFormat.getInteger(MediaFormat.KEY_BIT_RATE) / 1000;
        		bitrate.setText(Integer.toString(bitRate) + " kbps");
        	} catch (Exception e){};
        	// These two reads are not guarded, so a missing key here ends getView with an
        	// exception after the finally block releases the extractor.
        	int sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        	int channeCount = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        	frequency.setText(Integer.toString(sampleRate) + " Hz");
        	channelCount.setText(Integer.toString(channeCount));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			extractor.release();
		}
        // Any error from releasing the retriever is swallowed, so the built view is still
        // returned.
        try {
        	retriever.release();
        } catch (Throwable t){
        	
        }
		return view;
	}
	
	/**
	 * Applies one color, chosen from Constants.TEXT_COLOR by the theme number, to all twenty value
	 * and label views. It must run after getView has looked them up, or each call hits a null
	 * field.
	 */
	private static void setStyle(Context context, int number){
        path.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
        title.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
        artist.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
        album.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
        duration.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
        trackN.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
        yearTextView.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
        bitrate.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
        frequency.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
        channelCount.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
        pathText.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
        titleText.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
        artistText.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
        albumText.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
        durationText.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
        trackNText.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
        yearText.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
        bitrateText.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
        frequencyText.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
        channelCountText.setTextColor(context.getResources().getColor(Constants.TEXT_COLOR[number]));
	}
	
}
