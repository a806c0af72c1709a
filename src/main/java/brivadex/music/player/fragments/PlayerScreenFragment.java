/*
 * Hosts the now-playing screen as a ViewPager whose page 0 is a MediaPlayerFragment and whose page
 * 1, offered only when the playback service has an equalizer, bass boost and virtualizer, is an
 * EqualizerFragment. The inner FragmentAdapter is the listener for both pages, so their toolbar
 * clicks, equalizer buttons and playlist requests come back into onItemClick or go to the static
 * PlayerFragmentListener. Menu actions read the current Sound from the application's service to
 * share it, copy its name, show details or the tag editor, jump to its album or artist, or
 * register its file in MediaStore as a ringtone through onClick. The pager, page count and
 * listener are static, so onBackPressed and goEqualizer act on whichever instance last ran
 * initPager.
 */
package brivadex.music.player.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.File;

import brivadex.music.player.JustMusicApplication;
import brivadex.music.player.R;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.dialogs.SongDetailsDialog;
import brivadex.music.player.dialogs.TagEditorDialog;
import brivadex.music.player.interfaces.PlayerFragmentListener;
import brivadex.music.player.interfaces.TolbarClickListener;
import brivadex.music.player.sharedpreferences.SharedHelper;
import brivadex.music.player.utils.Constants;

public class PlayerScreenFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, DialogInterface.OnClickListener {
    /**
     * Request code for the contact picker started when the contact ringtone row is chosen; the
     * picker's result comes back to this fragment's onActivityResult with this code.
     */
    public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 737;
    /**
     * Static so the static onBackPressed can switch pages without an instance; initPager replaces
     * it each time a view is built.
     */
    private static ViewPager viewPager;
    /**
     * Page count returned by FragmentAdapter.getCount, set to 1 or 2 by the adapter constructor
     * before the pager asks for it.
     */
    private static int size = 0;

    private View view;
    /**
     * Index into the Constants theme arrays for the background colour and dialog theme, read once
     * when the fragment is created.
     */
    private int numberTheme;
    private Context context;
    /**
     * Shared by every instance; it receives hidePanel and startDialog. toAlbum and toArtist call
     * it directly, so setListener must run before those menu items can be chosen.
     */
    private static PlayerFragmentListener listener;

    public static void setListener(PlayerFragmentListener listener) {
        PlayerScreenFragment.listener = listener;
    }

    public static PlayerScreenFragment newInstance() {
        return new PlayerScreenFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment survives configuration changes without onCreate running again, so
        // numberTheme keeps the value read the first time.
        setRetainInstance(true);
        numberTheme = JustMusicApplication.getNumberTheme();
    }

    /**
     * Works only after onCreateView has set view; initPager depends on that order.
     */
    public View findViewById(int id) {
        return view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflating through the given inflater throws, the layout is inflated through the
        // activity instead; in that path context is left unset.
        try {
            view = inflater.inflate(R.layout.music_activity, null);
            this.context = getActivity();
        } catch (Exception e) {
            view = View.inflate(getActivity(), R.layout.music_activity, null);
        }

        // Each new view gets its own adapter, so the page count is decided again from the
        // service's current audio effects.
        initPager();
        view.setBackgroundColor(getResources().getColor(Constants.BACKGROUND_COLOR[numberTheme]));
        return view;
    }

    /**
     * The child fragment manager keeps the pages owned by this fragment rather than by the
     * activity.
     */
    public void initPager() {
        viewPager = (ViewPager) findViewById(R.id.musicPager);
        viewPager.setAdapter(new FragmentAdapter(getChildFragmentManager()));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        SharedHelper.getSharedPreferences().setEqualizerPreset(pos);
        JustMusicApplication.getSevice().setPreset((short) pos);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Handles the equalizer page's own toolbar buttons. Back returns to page 0 and invalidates the
     * options menu so the activity rebuilds it for the player page; share opens the same three-row
     * dialog as the menu's share item. Any other id does nothing, and the result is true in every
     * case.
     */
    public boolean onItemClick(View v) {
        switch (v.getId()) {
            case R.id.back_equalizer:
                PlayerScreenFragment.viewPager.setCurrentItem(0);
                getActivity().invalidateOptionsMenu();
                break;

            case R.id.share_equalizer:
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity(), Constants.DIALOG_THEME[numberTheme]);
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
                arrayAdapter.add(getString(R.string.shareTrack));
                arrayAdapter.add(getString(R.string.sharePlayer));
                arrayAdapter.add(getString(R.string.copyName));


                // which is the row index in the order added: 0 shares the track, 1 shares the
                // player, 2 copies the name; with no current Sound a tap on any row does nothing.
                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Sound song = JustMusicApplication.getSevice().getCurrentSound();
                        if (song != null) {
                            switch (which) {
                                case (0):
                                    // The shared text is the listen string, a space, "Artist -
                                    // Title", a space, the inJsutMusic string, a newline and the
                                    // market link.
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listen) + ' '
                                            + song.getArtist() + " - " + song.getTitle() + ' '
                                            + getString(R.string.inJsutMusic) + "\n" + getString(R.string.market_link));
                                    share.setType("text/plain");
                                    startActivity(Intent.createChooser(share, getString(R.string.shareWith)));
                                    break;
                                case (1):
                                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.shareText)
                                            + "\n" + getString(R.string.market_link));
                                    intent.setType("text/plain");
                                    startActivity(Intent.createChooser(intent, getString(R.string.shareWith)));
                                    break;

                                case (2):
                                    // Puts "Artist - Title" followed by the fixed suffix and the
                                    // market link on the clipboard under the label "label", then
                                    // confirms with a toast.
                                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("label", song.getArtist() + " - " + song.getTitle() + " | Mobi Music - "
                                            + getString(R.string.market_link));
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(getActivity(), R.string.copied, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    }
                });
                builderSingle.show();
                break;
        }
        return true;
    }

    /**
     * Dispatches the player page's toolbar menu; ids not listed fall through to the inherited
     * onOptionsItemSelected.
     */
    public boolean onItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity(), Constants.DIALOG_THEME[numberTheme]);
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
                arrayAdapter.add(getString(R.string.shareTrack));
                arrayAdapter.add(getString(R.string.sharePlayer));
                arrayAdapter.add(getString(R.string.copyName));


                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Sound song = JustMusicApplication.getSevice().getCurrentSound();
                        if (song != null) {
                            switch (which) {
                                case (0):
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listen) + ' '
                                            + song.getArtist() + " - " + song.getTitle() + ' '
                                            + getString(R.string.inJsutMusic) + "\n" + getString(R.string.market_link));
                                    share.setType("text/plain");
                                    startActivity(Intent.createChooser(share, getString(R.string.shareWith)));
                                    break;
                                case (1):
                                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.shareText)
                                            + "\n" + getString(R.string.market_link));
                                    intent.setType("text/plain");
                                    startActivity(Intent.createChooser(intent, getString(R.string.shareWith)));
                                    break;

                                case (2):
                                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("label", song.getArtist() + " - " + song.getTitle() + " | Mobi Music - "
                                            + getString(R.string.market_link));
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(getActivity(), R.string.copied, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    }
                });
                builderSingle.show();
                return true;

            case R.id.ringtone:
                // The four rows are added in the order onClick expects for which: 0 phone
                // ringtone, 1 contact, 2 notification, 3 alarm; this fragment itself is the click
                // listener.
                AlertDialog.Builder ringtone = new AlertDialog.Builder(getActivity(), Constants.DIALOG_THEME[numberTheme]);
                final ArrayAdapter<String> ringtoneAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
                ringtoneAdapter.add(getString(R.string.standartRingtone));
                ringtoneAdapter.add(getString(R.string.contactRingtone));
                ringtoneAdapter.add(getString(R.string.notificationRingtone));
                ringtoneAdapter.add(getString(R.string.alarmRingtone));
                ringtone.setAdapter(ringtoneAdapter, PlayerScreenFragment.this);
                ringtone.show();
                return true;

            case R.id.details:
                // Any exception while building or showing the details dialog is dropped silently,
                // and the item still counts as handled.
                try {
                    AlertDialog.Builder details = new AlertDialog.Builder(getActivity(), Constants.DIALOG_THEME[numberTheme]);
                    details.setView(SongDetailsDialog.getView(getActivity()))
                            .setPositiveButton("Ok", null)
                            .show();
                } catch (Exception e) {
                }
                return true;

            case R.id.tagEditor:
                try {
                    // Kept final so the Save button calls save on the same editor whose view the
                    // dialog shows; Cancel closes without saving.
                    final TagEditorDialog editorDialog = new TagEditorDialog();
                    AlertDialog.Builder tagEditor = new AlertDialog.Builder(getActivity(), Constants.DIALOG_THEME[numberTheme]);
                    tagEditor.setView(editorDialog.getView(getActivity()))
                            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    editorDialog.save(getActivity());
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;


            // Stores the album in a static field of ArtistAlbumFolderFragment, then collapses the
            // player panel; with no current sound the panel still hides and the field keeps its
            // previous value.
            case R.id.toAlbum:
                Sound sound = JustMusicApplication.getSevice().getCurrentSound();
                if (sound != null) {
                    ArtistAlbumFolderFragment.album = sound.getAlbum();
                }
                listener.hidePanel();
                return true;

            // Same as toAlbum, but stores the artist instead.
            case R.id.toArtist:
                Sound sound1 = JustMusicApplication.getSevice().getCurrentSound();
                if (sound1 != null) {
                    ArtistAlbumFolderFragment.artist = sound1.getArtist();
                }
                listener.hidePanel();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Sound sound = JustMusicApplication.getSevice().getCurrentSound();
        if (which <= 3 && sound != null) {
            // The sound's URL is used as a filesystem path; its absolute form is both the DATA
            // value and the key for finding an existing row.
            File file = new File(sound.getUrl());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, sound.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            // File.length gives 0 when the file does not exist, so a missing file is still
            // registered, with size 0.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            //Insert it into the database
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A MediaStore row already holding this file path is updated in place, keeping its id,
            // the song's own artist and the file; only a file without a row gets a new one.
            Uri newUri = null;
            // Looks for an existing row whose DATA equals this path and reads only its _ID, from
            // which the row's content URI is built.
            Cursor row = getActivity().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
            if (row != null) {
                if (row.moveToFirst()) newUri = ContentUris.withAppendedId(uri, row.getLong(0));
                row.close();
            }
            if (newUri == null) {
                newUri = getActivity().getContentResolver().insert(uri, values);
            } else {
                values.remove(MediaStore.Audio.Media.ARTIST);
                getActivity().getContentResolver().update(newUri, values, null, null);
            }
            // insert may return null: then no default sound is changed and the error toast shows.
            if (newUri == null && which != 1) {
                Toast.makeText(getActivity(), "Sorry... Error", Toast.LENGTH_LONG).show();
                return;
            }
            // Rows 0, 2 and 3 set the system default for ringtone, notification or alarm; any
            // Throwable, such as a refused settings write, becomes an error toast instead of a
            // crash.
            switch (which) {
                case (0):
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, newUri);
                        Toast.makeText(getActivity(), "Done", Toast.LENGTH_LONG).show();
                    } catch (Throwable t) {
                        Toast.makeText(getActivity(), "Sorry... Error", Toast.LENGTH_LONG).show();
                    }
                    break;
                case (2):
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION, newUri);
                        Toast.makeText(getActivity(), "Done", Toast.LENGTH_LONG).show();
                    } catch (Throwable t) {
                        Toast.makeText(getActivity(), "Sorry... Error", Toast.LENGTH_LONG).show();
                    }
                    break;
                case (3):
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM, newUri);
                        Toast.makeText(getActivity(), "Done", Toast.LENGTH_LONG).show();
                    } catch (Throwable t) {
                        Toast.makeText(getActivity(), "Sorry... Error", Toast.LENGTH_LONG).show();
                    }
                    break;

                case (1):
                    // The contact row opens the contact picker instead of setting a system
                    // default; newUri is not passed along, and the choice returns through
                    // CONTACT_CHOOSER_ACTIVITY_CODE.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("vnd.android.cursor.dir/contact");
                    startActivityForResult(intent, CONTACT_CHOOSER_ACTIVITY_CODE);
                    break;
            }
        }
    }

    /**
     * Besides supplying pages, the adapter is the callback object both pages use, forwarding their
     * events to the outer fragment or the static listener.
     */
    private class FragmentAdapter extends FragmentPagerAdapter implements MediaPlayerFragment.OnDialogCreateListener, TolbarClickListener {

        /**
         * The page count is fixed when the adapter is built: a service with an equalizer and bass
         * boost but a null virtualizer gives size 1, so only the player page exists; a missing
         * service or any exception also gives 1.
         */
        public FragmentAdapter(FragmentManager fm) {
            super(fm);
            // The equalizer page is only offered when all audio effects are available
            try {
                if (JustMusicApplication.getSevice() != null && JustMusicApplication.getSevice().getEqualizer() != null
                        && JustMusicApplication.getSevice().getBassBoost() != null
                        && JustMusicApplication.getSevice().getVirtualizer() != null) {
                    size = 2;
                } else {
                    size = 1;
                }
            } catch (Exception e) {
                size = 1;
            }
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Position 1 is the equalizer; every other position, in practice only 0, is the
            // player, and both pages get this adapter as their listener.
            switch (position) {
                case 1:
                    fragment = EqualizerFragment.newInstance(this);
                    break;

                default:
                    fragment = MediaPlayerFragment.newInstance(this, this);
                    break;
            }
            return fragment;
        }

        /**
         * A page the system made again (after a configuration change) came through the no-argument
         * constructor, so it gets this adapter as its listeners, as a page from getItem does.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment instanceof MediaPlayerFragment) {
                ((MediaPlayerFragment) fragment).listener = this;
                ((MediaPlayerFragment) fragment).menuItemClickListener = this;
            } else if (fragment instanceof EqualizerFragment) {
                ((EqualizerFragment) fragment).menuItemClickListener = this;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return size;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting POSITION_NONE makes the pager treat every page as changed on
            // notifyDataSetChanged, so it rebuilds the pages instead of keeping the old ones.
            return POSITION_NONE;
        }

        @Override
        public void addSongToPlaylist(Sound sound) {
            // Playlist requests from the player page are dropped when no listener has been set.
            if (listener != null) {
                listener.startDialog(sound);
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Menu clicks from either page go through the outer fragment's onItemClick(MenuItem),
            // so both toolbars share one dispatch.
            return PlayerScreenFragment.this.onItemClick(item);
        }

        @Override
        public void onNavigationItemClick() {
            // The toolbar's navigation icon behaves exactly like the back key.
            PlayerScreenFragment.onBackPressed();
        }

        @Override
        public void goEqualizer(View v) {
            // ViewPager clamps the index to the last page, so when size is 1 this stays on the
            // player page and only the menu is rebuilt.
            PlayerScreenFragment.viewPager.setCurrentItem(1);
            PlayerScreenFragment.this.getActivity().invalidateOptionsMenu();
        }

        @Override
        public void equalizerItemClick(View v) {
            PlayerScreenFragment.this.onItemClick(v);
        }

    }

    /**
     * Static so the host can forward back presses without a fragment instance. With a non-empty
     * search query one press returns to page 0 and hides the panel; otherwise a press on the
     * equalizer page only returns to page 0 and the next press hides the panel.
     */
    public static void onBackPressed() {
        if (!TextUtils.isEmpty(SearchFragment.query)) {
            if (viewPager != null && viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0);
            }
            if (listener != null) {
                listener.hidePanel();
            }
        } else {
            if (viewPager != null && viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0);
            } else if (listener != null) {
                listener.hidePanel();
            }
        }
    }
}
