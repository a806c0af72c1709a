/*
 * Builds a fixed eight-row navigation menu. Position 4 is a divider; the other positions are a
 * titled row with an icon. Icons, divider layout and text colour come from Constants arrays
 * indexed by the theme number, which is read once from JustMusicApplication at construction.
 * getItem returns null and getItemId returns the position, so callers must tell rows apart by
 * position.
 */
package brivadex.music.player.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import brivadex.music.player.JustMusicApplication;
import brivadex.music.player.R;
import brivadex.music.player.utils.Constants;

public class NavigationAdapter extends BaseAdapter {

    private final Context _context;
    private int numberTheme;

    public NavigationAdapter(Context context) {
        _context = context;
        numberTheme = JustMusicApplication.getNumberTheme();
    }

    @Override
    public int getCount() {
        // Fixed at 8: positions 0-3 and 5-7 are entries, and position 4 is the divider.
        return 8;
    }

    @Override
    public Object getItem(int position) {
        // No data objects exist; the position alone identifies a row.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * convertView is ignored, so every call inflates a new row; the suppression silences the
     * matching lint check.
     */
    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;

        // Position 4 is a divider line between the menu groups
        if (position == 4) {
            rowView = View.inflate(_context, Constants.NAVIGATION_LINE[numberTheme], null);
        } else {
            rowView = View.inflate(_context, R.layout.navigation_item, null);

            TextView txtTitle = (TextView) rowView.findViewById(R.id.text);
            txtTitle.setTextColor(_context.getResources().getColor(Constants.TEXT_COLOR[numberTheme]));

            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

            // The switch has no default case; with a count of 8 and position 4 handled above,
            // every position reached has a case.
            switch (position) {
                case 0:
                    txtTitle.setText(_context.getString(R.string.my_music));
                    imageView.setImageResource(Constants.NAVIGATION_MUSIC_IMAGE[numberTheme]);
                    break;
                case 1:
                    txtTitle.setText(_context.getString(R.string.playlist));
                    imageView.setImageResource(Constants.NAVIGATION_PLAYLIST_IMAGE[numberTheme]);
                    break;
                case 2:
                    txtTitle.setText(_context.getString(R.string.recently));
                    imageView.setImageResource(Constants.NAVIGATION_RECENT_IMAGE[numberTheme]);
                    break;
                case 3:
                    txtTitle.setText(_context.getString(R.string.games));
                    imageView.setImageResource(Constants.NAVIGATION_GAME_IMAGE[numberTheme]);
                    break;
                case 5:
                    txtTitle.setText(_context.getString(R.string.support));
                    imageView.setImageResource(Constants.NAVIGATION_SUPPORT_IMAGE[numberTheme]);
                    break;
                case 6:
                    txtTitle.setText(_context.getString(R.string.settings));
                    imageView.setImageResource(Constants.NAVIGATION_SETTINGS_IMAGE[numberTheme]);
                    break;
                case 7:
                    txtTitle.setText(_context.getString(R.string.share));
                    imageView.setImageResource(Constants.NAVIGATION_SHARE_IMAGE[numberTheme]);
                    break;
            }
        }

        return rowView;
    }
}
