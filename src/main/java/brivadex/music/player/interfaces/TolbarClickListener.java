package brivadex.music.player.interfaces;

import android.support.v7.widget.Toolbar;
import android.view.View;

 /**
 * Интерфейс, для нажатия на итемы в тулбаре
 */
public interface TolbarClickListener extends Toolbar.OnMenuItemClickListener{
    /**
     * Navigation icon clicks arrive here; menu items go through onMenuItemClick.
     */
    void onNavigationItemClick();
    void equalizerItemClick(View view);
    void goEqualizer(View view);
}
