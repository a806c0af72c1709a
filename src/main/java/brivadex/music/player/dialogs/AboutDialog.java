/*
 * Builds the about view in code: a padded TextView showing the app's label, followed by its
 * version name when the package manager reports one and the label alone when the lookup fails.
 */
package brivadex.music.player.dialogs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

public class AboutDialog {

    /**
     * The app's name and version, built in code.
     */
    public View getView(Context context) {
        PackageManager pm = context.getPackageManager();
        String text = context.getApplicationInfo().loadLabel(pm).toString();
        try {
            String version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
            if (version != null)
                text += " " + version;
        } catch (PackageManager.NameNotFoundException e) {
        }
        TextView view = new TextView(context);
        // 24 dp turned into pixels by the screen density and cut down to an int; at density 1.5
        // that is 36 px on every side.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setText(text);
        return view;
    }
}
