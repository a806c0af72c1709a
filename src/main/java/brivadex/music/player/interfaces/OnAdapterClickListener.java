/*
 * A callback contract whose methods take a Sound, a list of Sounds, or nothing. onLongClickStart
 * also receives an OnAdapterLongClickListener and a selection flag. PlayerFragmentListener extends
 * it.
 */
package brivadex.music.player.interfaces;

import java.util.List;

import brivadex.music.player.db.tables.Sound;

public interface OnAdapterClickListener {

    public void startDialog(Sound sound);

    public void startPlayer();

    public void onLongClickStart(Sound sound, OnAdapterLongClickListener listener, boolean selectedItems);


    public void onLongClickContinue(List<Sound> soundFile);

    public void onLongClickFinish();
}
