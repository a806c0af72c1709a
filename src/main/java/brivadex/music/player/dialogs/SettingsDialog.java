/*
 * Builds the settings view from stored preferences and later writes the user's choices back.
 * getView must run before saveSettings, because it sets the context, the preference object and
 * every widget that saveSettings reads. When saving, the context is cast to MainActivity.
 */
package brivadex.music.player.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.List;

import brivadex.music.player.R;
import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.db.factory.HelperFactory;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.sharedpreferences.SharedHelper;
import brivadex.music.player.sharedpreferences.SharedPreferences;

public class SettingsDialog{
	
	private Spinner recentlyCount;
	private Spinner songDuration;
	private CheckBox updates;
	private CheckBox showCovers;
	private SharedPreferences sPrefs;
	/**
	 * Spinner position p stands for (p + 1) * 5, so stored values must be multiples of 5 within
	 * these ranges for the selection to line up.
	 */
	private String[] count = {"5", "10", "15", "20", "25", "30", "35", "40", "45", "50"};
	private String[] seconds = {"5", "10", "15", "20", "25", "30"};
	private Context context;
	
	public View getView(Context context){
		this.context = context;
		View view = View.inflate(context, R.layout.settings_dialog, null);
		
		recentlyCount = (Spinner) view.findViewById(R.id.count);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item, count);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		recentlyCount.setAdapter(adapter);
		sPrefs = SharedHelper.getSharedPreferences();
		// This reverses that mapping: a stored 20 gives 20 / 5 - 1 = 3, the index of "20".
		recentlyCount.setSelection((sPrefs.getRecentlyCount() / 5) - 1);
		
		updates = (CheckBox) view.findViewById(R.id.notifyUpdates);
		updates.setChecked(sPrefs.showUpdate());
		
		showCovers = (CheckBox) view.findViewById(R.id.showCovers);
		showCovers.setChecked(sPrefs.isCoversEnabled());
		
		songDuration = (Spinner) view.findViewById(R.id.songDuration);
		ArrayAdapter<String> durationAdapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item, seconds);
		durationAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		songDuration.setAdapter(durationAdapter);
		songDuration.setSelection((sPrefs.getSongDuration() / 5) - 1);
		return view;
	}
	
	public void saveSettings(){
		int recently = (recentlyCount.getSelectedItemPosition() + 1) * 5;
		if (recently < sPrefs.getRecentlyCount()){
			try {
				// Drop the oldest recent sounds beyond the new limit
				List<Sound> sounds = HelperFactory.getHelper().getSoundDao().getRecentlySounds();
				// With 30 recent sounds and a new limit of 10, subList(0, 20) is deleted and the
				// last 10 remain. If fewer sounds exist than the limit, the negative end index
				// throws, and the empty catch skips the trim.
				HelperFactory.getHelper().getSoundDao().delete(sounds.subList(0, sounds.size() - recently));
				if (((MainActivity) context).getPosition() == 2){
					((MainActivity) context).reload();
				}
			} catch (Exception e){}
		}
		sPrefs.setRecentlyCount(recently);
		sPrefs.setShowUpdate(updates.isChecked());
		sPrefs.setSongDuration((songDuration.getSelectedItemPosition() + 1) * 5);
		// The view reloads only when the cover setting actually changed.
		if (sPrefs.isCoversEnabled() != showCovers.isChecked()){
			sPrefs.enableCovers(showCovers.isChecked());
			((MainActivity) context).reload();
		}
	}
	
}
