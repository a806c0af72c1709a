/*
 * Runs the app's main screen: it themes and builds the toolbar, navigation drawer, search box,
 * sort menu and sliding player panel, then shows one page fragment chosen by the static position
 * field. Drawer taps, back presses and hidePanel change position and call switchFragment, which
 * drops both fragment references and builds a new page. A long press on a song starts a selection
 * mode held in selectedSounds; each change calls invalidateOptionsMenu, and onCreateOptionsMenu
 * then shows or hides the play, playlist and delete icons. Playlist dialogs add sounds to a
 * playlist, create one, or edit its name and cover. The pick-image and contact-picker results come
 * back through onActivityResult. The activity also schedules ad interstitials, sends launch-count
 * analytics and checks a server for a newer version.
 */
package brivadex.music.player.activities;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.flurry.android.FlurryAgent;
import com.inappertising.ads.Interstitial;
import com.inappertising.ads.SDKManager;
import com.inappertising.ads.ad.models.Ad;
import com.inappertising.ads.tracking.ModernTracker;
import com.inappertising.ads.views.BannerView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import brivadex.music.player.JustMusicApplication;
import brivadex.music.player.R;
import brivadex.music.player.adapters.NavigationAdapter;
import brivadex.music.player.api.RequestTask;
import brivadex.music.player.db.factory.HelperFactory;
import brivadex.music.player.db.tables.Playlist;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.dialogs.AboutDialog;
import brivadex.music.player.dialogs.SettingsDialog;
import brivadex.music.player.dialogs.SupportDialog;
import brivadex.music.player.fragments.ArtistAlbumFolderFragment;
import brivadex.music.player.fragments.DownloadedRecentlyFragment;
import brivadex.music.player.fragments.MediaPlayerFragment;
import brivadex.music.player.fragments.MyMusicFragment;
import brivadex.music.player.fragments.PlayerScreenFragment;
import brivadex.music.player.fragments.PlaylistFragment;
import brivadex.music.player.fragments.SearchFragment;
import brivadex.music.player.interfaces.OnAdapterLongClickListener;
import brivadex.music.player.interfaces.PlayerFragmentListener;
import brivadex.music.player.sharedpreferences.SharedHelper;
import brivadex.music.player.sharedpreferences.SharedPreferences;
import brivadex.music.player.utils.Constants;
import brivadex.music.player.utils.CrashReportHandler;
import brivadex.music.player.utils.DeviceUtils;
import brivadex.music.player.utils.MusicSearch;
import brivadex.music.player.widgets.SlidingLayout;

import org.json.JSONObject;

/**
 * Main activity.
 * Contains: My Music, Playlists, Recently downloaded fragments;
 * cover image, buttons, menu items, dialogs, sliding panel.
 */
public class MainActivity extends AppCompatActivity implements PlayerFragmentListener, PlaylistFragment.OnClickListener,RequestTask.OnTaskListener,
        AdapterView.OnItemClickListener, SlidingLayout.SongUpdated, SlidingUpPanelLayout.PanelSlideListener {

    /**
     * Request code for the image picker that onDialogClick starts; onActivityResult matches it and
     * copies the picked image into the cover field of the open playlist dialog.
     */
    private static final int PICKFILE_RESULT_CODE = 1;
    // Theme index
    private int numberTheme;

    // Drawer
    public static ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer container; onItemClick closes the drawer by passing navigationView, the panel inside
     * it.
     */
    private DrawerLayout mDrawerLayout;
    private LinearLayout navigationView;
    private View header;
    // Toolbar
    private Toolbar toolbar;
    /**
     * Selection-mode icons. They are hidden on every page switch and shown by onCreateOptionsMenu
     * only while selectedSounds is not empty.
     */
    private ImageView toolbarPlay,toolbarPlaylist,toolbarDelete;
    /**
     * Sort button in the toolbar. Like the search view, it is visible only on the My Music page
     * (position 0) and outside selection mode.
     */
    private ImageView popupMenuitem;
    /**
     * Search view placed in the layout, not in a menu; its visibility is switched by hand in
     * switchFragment and onCreateOptionsMenu.
     */
    private SearchView search;
    /**
     * App bar that setStyle colours with the current theme.
     */
    private AppBarLayout appBarLayout;
    // Tab layout
    public static TabLayout tabLayout;
    // Color for Theme switching
    public static boolean newTheme = false;
    private static boolean isNormeZo = false;
    // App position
    public static int position = 0;
    // Sliding panel
    private SlidingLayout mLayout;
    /**
     * Full height in pixels of the view with id "top". getDimension returns a float and the cast
     * drops the fraction. onPanelSlide scales this height by (1 - offset) while the player panel
     * moves, and hidePanel restores it.
     */
    private int DEFAULT_PANEL_HEIGHT;
    /**
     * True while the panel has not been expanded since its last collapse. onPanelExpanded shows
     * the player banner only on the first expansion after a collapse, then clears this;
     * onPanelCollapsed sets it again.
     */
    private boolean prevState;
    /**
     * Static flag, set true in onCreate and false in onDestroy, so other classes can test it
     * without a reference to the activity.
     */
    public static boolean exists = false;
    // Cover
    private Uri imagePath = Uri.EMPTY;
    /**
     * Cover field of the playlist edit dialog. It is assigned only when an existing playlist is
     * edited and is set to null when that dialog is cancelled, so onActivityResult writes a picked
     * path only while such a dialog is open.
     */
    private EditText filePath;
    // Playlists
    private List<Playlist> playlists;
    // Add song to playlist
    private MaterialDialog addToPlaylist;
    /**
     * Songs in the current multi-selection; an empty list means selection mode is off. The list is
     * replaced, never cleared in place. onLongClickContinue stores the caller's own list object.
     */
    private List<Sound> selectedSounds = new ArrayList<>();
    /**
     * Request code for the contact picker. Codes that come back for the picker started by
     * PlayerScreenFragment are mapped to this value before the switch in onActivityResult.
     */
    public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 66273;
    /**
     * Whether the delete icon may appear in the current selection. Each onLongClickStart sets it,
     * and onLongClickFinish resets it.
     */
    private boolean canDelete = false;
    /**
     * Starts false. The first onPanelCollapsed only sets it to true; each later collapse expands
     * the media player toolbar. The canHide parameter of switchFragment is a different variable
     * that hides this field inside that method.
     */
    private boolean canHide = false;
    /**
     * The app's own preferences wrapper from the sharedpreferences package, not Android's
     * SharedPreferences; it is fetched first thing in onCreate.
     */
    private SharedPreferences sharedPreferences;
    // Themed context for popup menus
    private Context contextThemePopupMenu;
    // Listener of the adapter in multi-selection mode
    private OnAdapterLongClickListener adapterListener;
    // Music list frags
    private MyMusicFragment myMusicFragment;
    /**
     * Set only while position is 1. switchFragment clears both page references and creates only
     * the one for the new page, so a null check tells which page is showing.
     */
    private PlaylistFragment playlistFragment;
    // Handler runnable and handler for Fullscreen launch
    private Runnable runnableFullscreen = null;
    /**
     * Holds the handler of the last delayed interstitial step. Each ad callback replaces this and
     * runnableFullscreen, so onDestroy cancels only the most recently scheduled runnable.
     */
    private Handler handlerFullscreen = null;

    /**
     * Returns the theme-wrapped context built in setStyle for popup menus; it is null until
     * setStyle has run at the end of onCreate.
     */
    public Context getContextThemePopupMenu(){
        return this.contextThemePopupMenu;
    }
    // Context of this activity
    private static Context activityContext;
    /**
     * Static factory that builds a new full-width banner on activityContext, the most recently
     * created MainActivity, and starts an ad load. It therefore needs onCreate to have run at
     * least once. Each call makes a new view and a new request.
     */
    public static BannerView getBanner(){
        BannerView bannerView = new BannerView(activityContext);
        bannerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        bannerView.loadAd(DeviceUtils.getAdParams(activityContext));
        bannerView.setListener(new BannerView.Listener() {
            @Override
            public void onAdLoaded() {
                // A loaded ad lets MediaPlayerFragment show its banner slot. A failed load,
                // handled below, hides it.
                MediaPlayerFragment.setShowBanner(true);
            }
            @Override
            public void onAdLoadFailed() {
                MediaPlayerFragment.setShowBanner(false);
            }
        });
        return bannerView;
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending interstitial show or preload, so it cannot run after the activity is
        // gone.
        if(handlerFullscreen!= null && runnableFullscreen != null) {
            handlerFullscreen.removeCallbacks(runnableFullscreen);
        }
        // Releases the interstitial and the ad manager before the activity is torn down.
        SDKManager.destroyInterstitialAd();
        SDKManager.onDestroy(this);
        // Re-arms the flag that showFullscreen cleared, so the next launch may show an
        // interstitial again.
        sharedPreferences.setShownFullscreen(true);
        exists = false;
        // newTheme is static and outlives this instance, so it is reset here together with exists.
        newTheme = false;
        super.onDestroy();
    }

    /**
     * Builds the hamburger toggle for the drawer. It is stored in a static field, so the last
     * created activity owns it.
     */
    private void setupDrawer() {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open, R.string.drawer_close) {
            /**
             * Called when drawer is open
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                // Opening or closing the drawer invalidates the menu, so onCreateOptionsMenu
                // re-runs and sets the toolbar icon visibility again.
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            /**
             * Called when drawer is closed
             */
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }
        };
        // The indicator starts enabled; onPlaylistClick turns it off and switchFragment turns it
        // back on.
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // The toggle must get drawer events to animate the hamburger icon and fire the open and
        // close callbacks above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * The order of steps matters: preferences and theme first, then super.onCreate and the layout,
     * then all view lookups, then the analytics and dialog checks that read the launch count, then
     * the first page, and setStyle last, once every view it colours exists.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d("TEST","TEST");
        // Fetched before anything else because the theme, launch count and ad checks below all
        // read it.
        sharedPreferences = SharedHelper.getSharedPreferences();

        // The theme index picks entries from every per-theme array in Constants (THEMES,
        // DIALOG_THEME, ACTIONBAR_COLOR and others), so it has to be valid for all of them.
        numberTheme = JustMusicApplication.getNumberTheme();
        // The theme has to be set before super.onCreate and setContentView, because views take
        // their styles from the theme when they are inflated.
        setTheme(Constants.THEMES[numberTheme]);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Read once here; onPanelSlide and hidePanel size the top view from it.
        DEFAULT_PANEL_HEIGHT = (int) getResources().getDimension(R.dimen.panel_height);

        // Marks the activity as alive for other classes until onDestroy clears it.
        exists = true;
        // Starts true so the first expansion of the panel shows the banner.
        prevState = true;

        // Found before setStyle, which colours it with the theme.
        appBarLayout = (AppBarLayout) findViewById(R.id.appBar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer's content panel; onItemClick passes it to closeDrawer.
        navigationView = (LinearLayout) findViewById(R.id.navigationView);
        // An empty click listener makes the drawer panel clickable, so taps on its blank areas are
        // consumed there instead of reaching the content under the drawer.
        navigationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
        // Inflated without a parent and added as the list header, so every drawer entry sits one
        // index lower than its list position; onItemClick subtracts one for that reason.
        header = View.inflate(this,R.layout.navigation_header,null);
        ListView navigationList = (ListView) findViewById(R.id.navigation);

        toolbar = (android.support.v7.widget.Toolbar)findViewById(R.id.my_awesome_toolbar);
        // The play icon hands the selected songs to the player service and starts them from the
        // first one. An IOException from init is only printed.
        toolbarPlay = (ImageView)findViewById(R.id.toolbar_play);
        toolbarPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the selectedSounds list object itself, not a copy.
                JustMusicApplication.getSevice().setSounds(selectedSounds);
                JustMusicApplication.getSevice().setInitPosition(0);
                try {
                    JustMusicApplication.getSevice().init();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // The playlist icon opens the add-to-playlist dialog with the whole selection.
        toolbarPlaylist = (ImageView)findViewById(R.id.toolbar_playlist);
        toolbarPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSongToPlaylist(selectedSounds);
            }
        });
        // The delete icon removes the selection through delete, which then ends selection mode.
        toolbarDelete = (ImageView)findViewById(R.id.toolbar_delete);
        toolbarDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete(selectedSounds);
            }
        });
        // The header is added before setAdapter, which ListView requires on older platform
        // versions.
        navigationList.addHeaderView(header);
        navigationList.setAdapter(new NavigationAdapter(this));
        navigationList.setOnItemClickListener(this);
        // A divider height of zero removes the lines between drawer rows.
        navigationList.setDividerHeight(0);

        // The toolbar must become the support action bar before getSupportActionBar returns it in
        // the check below.
        setSupportActionBar(toolbar);
        // Static reference so the page fragments can reach the tabs; switchFragment hides them on
        // pages other than My Music but does not show them again.
        tabLayout = (TabLayout)findViewById(R.id.tabLayout);

        // Hamburger button
        if(getSupportActionBar() != null) {
            // Shows the home button that the drawer toggle turns into the hamburger.
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Needs mDrawerLayout, which was found above.
        setupDrawer();

        // Called before the launch-count checks below, so they read the count this leaves.
        sharedPreferences.setLaunchCount();

        // Create manager
        SDKManager.init(this);

        // Sends a conversion event on launches 3, 6, 9 and every later multiple of 3; a count of 0
        // is excluded even though 0 % 3 is 0.
        if(sharedPreferences.getLaunchCount()%3 == 0 && sharedPreferences.getLaunchCount()!=0)
            ModernTracker.getInstance(this.getApplicationContext()).sendEvent(ModernTracker.TrackEvent.CONVERSION, this.getAnalyticsParams());

        // Show full screen if needs
        showFullscreen();
        // Если дата инсталляции не была записана - записываем
        if (sharedPreferences.getInstallDate() == 0)
            SharedHelper.getSharedPreferences().setInstallDate(Calendar.getInstance().getTime().getTime());

        // Проверяем условия
        if (sharedPreferences.getLaunchCount() >= 10 &&
                sharedPreferences.getInstallDate() != -1 &&
                (Calendar.getInstance().getTime().getTime() - sharedPreferences.getInstallDate()) >= 10 * 24 * 60 * 60 * 1000) { // (10 дней * 24 часа * 60 минут * 60 секунд * 1000 миллисекунд)
            // Шлем сообщение
            ModernTracker.getInstance(this.getApplicationContext()).sendEvent("ACTIVE_USER", this.getAnalyticsParams());
            // Обозначем, что данную метрику больше не слать
            SharedHelper.getSharedPreferences().setInstallDate(-1);
        }

        // Rate us
        if(sharedPreferences.getLaunchCount()%10 == 0 && sharedPreferences.getLaunchCount()!=0 && !sharedPreferences.isRated()){
            // Shows the rating dialog on launches 10, 20, 30 and so on until the user rates.
            // "Later" only closes it, so it comes back ten launches later. The rated flag is set
            // only when the rate button opens the store link.
            new AlertDialog.Builder(this, Constants.DIALOG_THEME[numberTheme])
                    .setTitle(R.string.rateUs)
                    .setMessage(R.string.rateUsMessage)
                    .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_link))));
                            sharedPreferences.rated();
                        }
                    })
                    .setNegativeButton(R.string.later, null)
                    .show();
        }

        // Makes the search view submit to this activity's searchable configuration, found through
        // SearchManager.
        search = (SearchView)findViewById(R.id.search_menu_button);
        search.setQueryHint(getString(R.string.findHint));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        search.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Only submitting a query starts a search; typed text is not filtered live.
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The query is passed through SearchFragment's static field. My Music reads it
                // when told to search, and hidePanel also checks it.
                SearchFragment.query = query;
                if (myMusicFragment != null) myMusicFragment.search();
                // Returning false lets SearchView carry out its own default action for a submit.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true consumes each text change, so nothing happens while typing.
                return true;
            }
        });

        search.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus collapses the search view back to its icon.
                if(!hasFocus) search.onActionViewCollapsed();
            }
        });

        popupMenuitem = (ImageView)findViewById(R.id.sort);

        // The button opens a themed popup menu. Its sort item opens a single-choice dialog of sort
        // orders.
        popupMenuitem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the context built in setStyle; clicks can only come after onCreate has run
                // setStyle.
                PopupMenu popupMenu = new PopupMenu(contextThemePopupMenu, popupMenuitem);
                popupMenu.inflate(R.menu.popup_menu_main);

                // OnMenuItemClickListener for menu items
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.sort:
                                // A one-element array lets the anonymous listener write the
                                // choice.
                                final int[] type = {SharedHelper.getSharedPreferences().getSort()};
                                // The dialog preselects the stored sort order. The choice is saved
                                // and My Music re-sorted only on OK; cancel discards it. For
                                // example, picking index 2 then OK stores 2 and calls
                                // myMusicFragment.sort().
                                new AlertDialog.Builder(MainActivity.this, R.style.Dialog)
                                        .setTitle(R.string.sort)
                                        .setSingleChoiceItems(getResources().getStringArray(R.array.sort), SharedHelper.initSharedPreferences(MainActivity.this).getSort(), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int item) {
                                                type[0] = item;
                                            }
                                        })
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                SharedHelper.getSharedPreferences().setSort(type[0]);
                                                if (myMusicFragment != null) myMusicFragment.sort();
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .show();
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        // Switch to My Music fragment, set position==0
        position = 0;
        // Builds the first page without touching the player panel; the false argument skips
        // hidePanel.
        switchFragment(false);

        // If dialog "Do not show me" not
        // clicked => check updates from server
        if (sharedPreferences.showUpdate()) {
            // The version request reports back through onSuccess or onError on this activity. It
            // is skipped once the user has chosen "don't show" in the update dialog.
            RequestTask requestTask = new RequestTask(this,
                    RequestTask.Types.VERSION, this);
            requestTask.execute();
        }
        mLayout = (SlidingLayout) findViewById(R.id.sliding_layout);
        // Panel callbacks (slide, collapse, expand, anchor) fade and resize the top view and
        // control the player banner.
        mLayout.setPanelSlideListener(this);
        // Clicks on the sliding layout itself are not handled as clicks.
        mLayout.setClickable(false);

        // The player screen calls back into this activity through a static listener, so the most
        // recently created activity receives its events.
        PlayerScreenFragment.setListener(this);
        // The application binds the player service only after this screen is built, so the panel
        // joins it once bound: the mini-player registers again and the player pages are rebuilt.
        if (JustMusicApplication.getSevice() == null) {
            // Each pass re-posts the same runnable 50 ms later, so the rebuild runs only after the
            // service exists.
            mLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (JustMusicApplication.getSevice() == null) {
                        mLayout.postDelayed(this, 50);
                    } else {
                        // Calling onWindowVisibilityChanged with VISIBLE makes the panel register
                        // with the now-bound service.
                        mLayout.onWindowVisibilityChanged(View.VISIBLE);
                        ((PlayerScreenFragment) getSupportFragmentManager().findFragmentById(R.id.playerScreenFragment)).initPager();
                        // My Music is rebuilt too, so its page on show registers and marks the playing row.
                        if (myMusicFragment != null && MusicSearch.isFinished()) reload();
                    }
                }
            });
        }

        // An intent with a data string opens the player panel fully and hides the top view, just
        // as startPlayer does.
        Intent intent = getIntent();
        String data = intent.getDataString();
        if (!TextUtils.isEmpty(data)) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            // Alpha 0 and height 0 remove the top view while the full player covers the screen.
            // hidePanel and onPanelSlide restore it.
            findViewById(R.id.top).setAlpha(0);
            LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0);
            findViewById(R.id.top).setLayoutParams(parameter);
        }

        // If a song is already loaded, its title and artist are put into the mini player at once.
        if (JustMusicApplication.getSevice() != null && JustMusicApplication.getSevice().getCurrentSound() != null) {
            mLayout.metadataUpdated(JustMusicApplication.getSevice().getCurrentSound().getTitle(), JustMusicApplication.getSevice().getCurrentSound().getArtist());
        }
        // Installs the app's crash report handler for this activity.
        CrashReportHandler.attach(this);
        // Static listener; songUpdated below passes song changes on to whichever page is showing.
        SlidingLayout.setSongUpdatedListener(this);
        // The static context that getBanner uses to build banners.
        activityContext = this;
        // Runs last because it colours views and the header found above.
        setStyle();
    }

    /**
     * Creates an interstitial and preloads it. When it is ready it is shown after 5 s. A failed
     * load or show preloads again after 30 s, and dismissing it destroys it. Every callback
     * replaces runnableFullscreen and handlerFullscreen, so onDestroy can cancel the latest
     * pending step.
     */
    private void showFullscreen(){
        // && binds tighter than ||, so this reads (launchCount >= 2 && shown) || isNormeZo.
        // setShownFullscreen(false) here and setShownFullscreen(true) in onDestroy limit this to
        // one interstitial per activity lifetime.
        if (sharedPreferences.getLaunchCount()>=2 && sharedPreferences.isShownFullscreen() || isNormeZo){
            sharedPreferences.setShownFullscreen(false);
            SDKManager.createInterstitialAd(this);
            SDKManager.setInterstitialListener(new Interstitial.InterstitialListener() {
                        @Override
                        public void onAdReady(Ad ad) {
                            // The ready ad is shown 5000 ms later, not at once.
                            runnableFullscreen = new Runnable() {
                                public void run() {
                                    SDKManager.showInterstitialAd();
                                }
                            };

                            handlerFullscreen = new Handler();
                            handlerFullscreen.postDelayed(runnableFullscreen, 5000);
                        }

                        @Override
                        public void onOptLoadFailed(Interstitial.ErrorCode errorCode) {
                            // A failed load is retried with a new preload after 30000 ms; the
                            // listener set above handles the outcome again.
                            runnableFullscreen = new Runnable() {
                                public void run() {
                                    SDKManager.preloadInterstitialAd();
                                }
                            };

                            handlerFullscreen = new Handler();
                            handlerFullscreen.postDelayed(runnableFullscreen, 30000);
                        }

                        @Override
                        public void onAdReadyFailed(Interstitial.ErrorCode errorCode) {
                            // A failure while getting the ad ready is retried in the same way, 30
                            // s later.
                            runnableFullscreen = new Runnable() {
                                public void run() {
                                    SDKManager.preloadInterstitialAd();
                                }
                            };

                            handlerFullscreen = new Handler();
                            handlerFullscreen.postDelayed(runnableFullscreen, 30000);
                        }

                        @Override
                        public void onAdShow(Ad ad) {
                        }

                        @Override
                        public void onAdClick(Ad ad) {
                        }

                        // The dismissed interstitial is released; none is created again until
                        // showFullscreen runs on a later launch.
                        @Override
                        public void onDismiss(Ad ad) {SDKManager.destroyInterstitialAd();}
                    }
            );
            // Starts the first load; the listener above drives every later step.
            SDKManager.preloadInterstitialAd();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The contact picker is started by PlayerScreenFragment: FragmentActivity puts a request
        // number above its low 16 bits, 1 for the first (66273) and one more for each later pick.
        if ((requestCode & 0xffff) == PlayerScreenFragment.CONTACT_CHOOSER_ACTIVITY_CODE) requestCode = CONTACT_CHOOSER_ACTIVITY_CODE;
        // After the mask above, the contact picker code from either source is handled by the same
        // case.
        switch (requestCode) {
            case PICKFILE_RESULT_CODE:
                // The path is written only while the edit dialog's cover field exists and the
                // picker returned a URI.
                if (resultCode == RESULT_OK && data != null && filePath != null && data.getData() != null) {
                    filePath.setText(data.getData().getPath());
                    // Keeps the picked URI; onDialogClick uses it before any typed cover text.
                    imagePath = data.getData();
                }
                break;
            case CONTACT_CHOOSER_ACTIVITY_CODE:
                if (resultCode == RESULT_OK) {
                    // Declared outside the try so the catch can close it on failure.
                    Cursor cursor = null;
                    try {
                        Uri contactData = data.getData();
                        // The last path segment of the picked contact URI is stored below as the
                        // raw contact id.
                        String idContact = contactData.getLastPathSegment();
                        final String[] PROJECTION = new String[]
                                {
                                        ContactsContract.Contacts._ID,
                                        ContactsContract.Contacts.DISPLAY_NAME,
                                        ContactsContract.Contacts.HAS_PHONE_NUMBER
                                };
                        // Reads only the id, display name and phone flag of the picked contact.
                        cursor = getContentResolver().query(contactData, PROJECTION, null, null, null);
                        // Any failure in this block shows the error toast. That includes an empty
                        // cursor, a missing column or no current sound.
                        cursor.moveToFirst();
                        String contact_id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                        // The row to update is built from the contact's _ID column under
                        // Contacts.CONTENT_URI.
                        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact_id);

                        // Closed before the update, so the success path leaves no open cursor.
                        cursor.close();

                        ContentValues values = new ContentValues();
                        values.put(ContactsContract.Data.RAW_CONTACT_ID, idContact);
                        // The ringtone is the absolute path of a File built from the current
                        // song's URL string.
                        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE,
                                new File(JustMusicApplication.getSevice().getCurrentSound().getUrl())
                                        .getAbsolutePath());
                        getContentResolver().update(uri, values, null, null);
                        // The toast names the contact that was read from the cursor.
                        Toast.makeText(this, "Ringtone assigned to: " + name, Toast.LENGTH_LONG).show();

                    } catch (Exception e) {
                        if (cursor != null) cursor.close();
                        Toast.makeText(this, "Sorry... Error", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // For request code 1001, a successful result starts this activity again with NEW_TASK
            // and CLEAR_TASK, which clear the existing task and make the new instance its root.
            case 1001:
                if(resultCode == RESULT_OK){
                    Intent mStartActivity = new Intent(this, MainActivity.class);
                    mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mStartActivity);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds whichever page position points to, not always My Music, and leaves the player panel
     * as it is.
     */
    public void reload() {
        switchFragment(false);
    }

    /**
     * Reads the static page index: 0 My Music, 1 playlists, 2 recently downloaded.
     */
    public int getPosition() {
        return position;
    }

    /**
     * The canHide parameter hides the field of the same name. When true, hidePanel runs first; it
     * may set position back to 0 and call this method again with false before this call goes on.
     */
    private void switchFragment(boolean canHide) {
        if(canHide) hidePanel();
        // Both references are cleared, so only the fragment created below is non-null afterwards.
        playlistFragment = null;
        myMusicFragment = null;

        // Selection icons are hidden at once; onLongClickFinish below also ends the selection
        // itself.
        findViewById(R.id.toolbar_play).setVisibility(View.GONE);
        findViewById(R.id.toolbar_playlist).setVisibility(View.GONE);
        findViewById(R.id.toolbar_delete).setVisibility(View.GONE);

        // Search and sort exist only on My Music; the other pages also hide the tabs.
        if (position != 0) {
            search.setVisibility(View.GONE);
            popupMenuitem.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        } else {
            search.setVisibility(View.VISIBLE);
            popupMenuitem.setVisibility(View.VISIBLE);
        }

        // Any selection from the previous page ends, and its adapter clears its highlights.
        onLongClickFinish();

        // Brings back the hamburger that onPlaylistClick turns off when a playlist is opened.
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // A position outside 0 to 2 adds no fragment and the commit changes nothing.
        switch (position) {
            case 0:
                myMusicFragment = MyMusicFragment.newInstance(this);
                fragmentTransaction.replace(R.id.content_frame, myMusicFragment);
                break;
            case 1:
                playlistFragment = PlaylistFragment.newInstance(this, this);
                fragmentTransaction.replace(R.id.content_frame, playlistFragment);
                break;
            case 2:
                fragmentTransaction.replace(R.id.content_frame, DownloadedRecentlyFragment.newInstance(false, this));
                break;
            default:
                break;
        }

        // commit can throw IllegalStateException after the activity's state has been saved. Any
        // exception here is swallowed, and invalidateOptionsMenu is then skipped.
        try {
            fragmentTransaction.commit();
            invalidateOptionsMenu();
        } catch(Exception e) {}
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Syncing in onPostCreate matches the toggle to the drawer state after
        // onRestoreInstanceState.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle needs configuration changes to redraw its icon.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Returns a new mutable map each call, so callers such as the app wall entry can add keys
     * without affecting others.
     */
    public Map<String,String> getAnalyticsParams(){
        HashMap<String,String> params = new HashMap<String,String>();
        params.put("aff",this.getString(R.string.aff_id));
        params.put("pub",this.getString(R.string.user_id));
        params.put("app",this.getString(R.string.app_key));
        return params;
    }

    /**
     * For a null playlist (create mode) the cover fields stay hidden and filePath keeps its old
     * value. For an existing playlist the name and cover are filled in, filePath points at the new
     * field and imagePath is reset so an older pick is not reused.
     */
    private View getDialogPlaylistView(Playlist currentPlaylist) {
        View view = View.inflate(this, R.layout.playlist_dialog, null);
        ((EditText) view.findViewById(R.id.name)).setTextColor(getResources().getColor(Constants.TEXT_COLOR[numberTheme]));

        if (currentPlaylist != null) {
            view.findViewById(R.id.coverText).setVisibility(View.VISIBLE);
            view.findViewById(R.id.to_text_input_layout).setVisibility(View.VISIBLE);
            ((EditText) view.findViewById(R.id.name)).setText(currentPlaylist.getName());
            filePath = (EditText) view.findViewById(R.id.filePath);
            filePath.setText(currentPlaylist.getCover());
            imagePath = Uri.EMPTY;
        }

        return view;
    }

    /**
     * Back closes things in this order: an open or moving player panel, then the selection, then
     * the page's own back step. The exit dialog appears only when every non-null page returns
     * true. Because && stops early, myMusicFragment is asked only if playlistFragment is null or
     * returned true.
     */
    @Override
    public void onBackPressed() {
        if (mLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            // Any panel state except COLLAPSED counts as open, including EXPANDED, ANCHORED and
            // DRAGGING.
            PlayerScreenFragment.onBackPressed();
        } else if (selectedSounds.size()>0) {
            onLongClickFinish();
        } else if ((playlistFragment == null || playlistFragment.onBackPressed()) &&
                (myMusicFragment == null || myMusicFragment.onBackPressed())) {
            showExitDialog();
        }
    }

    /**
     * Finishes the activity only after the user confirms.
     */
    private void showExitDialog() {
        new AlertDialog.Builder(this, Constants.DIALOG_THEME[numberTheme])
                .setTitle(R.string.exit_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With the drawer indicator on, the toggle uses home taps to open the drawer. With it off,
        // after a playlist was opened, home falls through to onBackPressed.
        if (mDrawerToggle.onOptionsItemSelected(item)) return true;
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes the selected sound rows through the DAO; a SQLException is only printed. The adapter
     * is told they were deleted and selection mode ends either way.
     */
    private void delete(List<Sound> sounds){
        try {
            HelperFactory.getHelper().getSoundDao()
                    .delete(sounds);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        adapterListener.deleted();
        onLongClickFinish();
    }

    /**
     * No menu is inflated; this runs after each invalidateOptionsMenu and sets the toolbar icon
     * visibility from selectedSounds, canDelete and position. Returning true keeps the menu shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // An empty selectedSounds means no selection mode. Delete appears only when the selection was
        // started with delete allowed.
        if(selectedSounds.size() == 0) {
            // Hide toolbar
            toolbarPlay.setVisibility(View.GONE);
            toolbarPlaylist.setVisibility(View.GONE);
            toolbarDelete.setVisibility(View.GONE);
            // Looks up the search view again before changing its visibility.
            search = (SearchView)findViewById(R.id.search_menu_button);
            // Outside selection mode, search and sort come back only on My Music; on other pages
            // they stay as switchFragment left them.
            if (position == 0){
                search.setVisibility(View.VISIBLE);
                popupMenuitem.setVisibility(View.VISIBLE);
            }
        } else {
            search.setVisibility(View.GONE);
            popupMenuitem.setVisibility(View.GONE);
            toolbarPlay.setVisibility(View.VISIBLE);
            toolbarPlaylist.setVisibility(View.VISIBLE);
            if(canDelete) toolbarDelete.setVisibility(View.VISIBLE);
        }

        return true;
    }

    /**
     * Expands the search view and submits the text (second argument true), which runs
     * onQueryTextSubmit and starts the My Music search.
     */
    public void setSearchText(String text){
        if(search != null) {
            search.onActionViewExpanded();
            search.setQuery(text, true);
        }
    }

    /**
     * When ads are turned off, the banner area is hidden. The drawer adapter is rebuilt while it
     * reports 11 rows; that count includes the header, because a ListView with headers wraps its
     * adapter.
     */
    public void onResume(){
        super.onResume();

        if (SharedHelper.initSharedPreferences(this).isWithoutAds()){
            findViewById(R.id.bannerLayout).setVisibility(View.GONE);

            ListView navigationList = (ListView) findViewById(R.id.navigation);
            if(navigationList.getAdapter().getCount() == 11){
                navigationList.setAdapter(new NavigationAdapter(this));
                navigationList.setOnItemClickListener(this);
                navigationList.setDividerHeight(0);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The ad SDK, the tracker and the analytics session are started here and stopped in
        // onStop, so each visible period is one session.
        SDKManager.onStart(this);
        // Отправка статистики
        ModernTracker.getInstance(this.getApplicationContext()).activityStart(this);
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart in the same order.
        SDKManager.onStop(this);
        // Отправка статистики
        ModernTracker.getInstance(this.getApplicationContext()).activityStop(this);
        FlurryAgent.onEndSession(this);
    }

    /**
     * Wraps one song in a list so the same add-to-playlist dialog serves single songs and
     * selections.
     */
    @Override
    public void startDialog(Sound sound) {
        List<Sound> list = new ArrayList<>();
        list.add(sound);
        addSongToPlaylist(list);
    }

    /**
     * Posted to the UI thread because callers may run on another thread. It anchors the panel and
     * hides the top view; onPanelAnchored then moves the panel back to COLLAPSED.
     */
    @Override
    public void startPlayer() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mLayout != null) {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                    findViewById(R.id.top).setAlpha(0);
                    LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            0);
                    findViewById(R.id.top).setLayoutParams(parameter);
                }
            }
        });
    }

    @Override
    public void onLongClickStart(Sound sound, OnAdapterLongClickListener listener, boolean delete) {
        // The adapter that started the selection is kept so it can be told about deletes and told
        // to clear its highlights.
        adapterListener = listener;
        canDelete = delete;
        // A new list, so a list given earlier to onLongClickContinue or to the player is not
        // changed.
        selectedSounds = new ArrayList<>();
        selectedSounds.add(sound);
        // Re-runs onCreateOptionsMenu, which now finds a non-empty selection and shows the icons.
        invalidateOptionsMenu();
    }

    @Override
    public void onLongClickContinue(List<Sound> sounds) {
        // Stores the adapter's list object itself; the menu is not invalidated, because the icons
        // are already showing.
        selectedSounds = sounds;
    }

    @Override
    public void onLongClickFinish() {
        // The adapter clears its highlights before its reference is dropped.
        if(adapterListener != null) adapterListener.clearAll();
        selectedSounds = new ArrayList<>();
        adapterListener = null;
        canDelete = false;
        // With the selection empty, the menu pass hides the icons and brings back search and sort
        // on My Music.
        invalidateOptionsMenu();
    }

    @Override
    public void onEdit(Playlist playlist) {
        // A null sound list puts showPlaylistDialog into edit mode for this playlist.
        showPlaylistDialog(null, playlist);
    }

    // Add songs to an existing playlist or create a new one
    public void addSongToPlaylist(final List<Sound> sounds) {
        // getDialogView fills the playlists and spinner fields as a side effect, and onPositive
        // reads them. With autoDismiss off, each button callback closes the dialog itself.
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(MainActivity.this)
                .title(R.string.addPlaylist)
                .customView(getDialogView(), true)
                .negativeText(R.string.cancel)
                .neutralText(R.string.create)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The add button exists only when playlists is not empty, and the spinner
                        // entries were built in playlist order, so the selected index maps
                        // straight to a playlist.
                        Playlist playlist = playlists.get(spinner.getSelectedItemPosition());
                        for (Sound sound : sounds){
                            try {
                                Sound existing;
                                // Duplicates are checked by id when the sound has a non-zero id,
                                // and otherwise by its URL within the chosen playlist.
                                if (sound.getIdSound() != 0) {
                                    existing = HelperFactory.getHelper().getSoundDao().getSoundFromPlaylist(sound.getIdSound(), playlist.getId());
                                } else {
                                    existing = HelperFactory.getHelper().getSoundDao().getSoundFileFromPlaylist(sound.getUrl(), playlist.getId());
                                }
                                // The caller's Sound object is changed even when it is already in
                                // the playlist.
                                sound.setIdPlaylist(playlist.getId());

                                if (existing == null) {
                                    // The type is cleared before the row is created in the
                                    // playlist.
                                    sound.setType("");
                                    HelperFactory.getHelper().getSoundDao().create(sound);
                                    // A selection of several songs gets one toast per song naming
                                    // artist and title; a single song gets a general message.
                                    if(sounds.size() > 1) Toast.makeText(MainActivity.this.getApplicationContext(), "\"" + sound.getArtist() + " - " + sound.getTitle() + "\" " + getString(R.string.addedSong), Toast.LENGTH_SHORT).show();
                                    else Toast.makeText(MainActivity.this.getApplicationContext(), getString(R.string.song) + " " + getString(R.string.addedSong), Toast.LENGTH_SHORT).show();
                                } else {
                                    if(sounds.size() > 1) Toast.makeText(MainActivity.this.getApplicationContext(), "\"" + sound.getArtist() + " - " + sound.getTitle() + "\" " + getString(R.string.songExist), Toast.LENGTH_SHORT).show();
                                    else Toast.makeText(MainActivity.this.getApplicationContext(), getString(R.string.thisSong) + " " + getString(R.string.songExist), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                                Toast.makeText(MainActivity.this.getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Selection mode ends and the dialog closes even if some songs failed.
                        onLongClickFinish();
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // "Create" closes this dialog and opens the new-playlist dialog with the
                        // same songs. Its cancel button can show this dialog again through
                        // addToPlaylist.
                        dialog.dismiss();
                        showPlaylistDialog(sounds);
                    }
                });
        // The add button is added only when there is at least one playlist to pick.
        if (playlists != null && playlists.size()>0) {
            dialog.positiveText(R.string.add);

        }
        dialog.backgroundColorRes(Constants.ACTIONBAR_COLOR[numberTheme])
                .positiveColorRes(Constants.ACCENT_COLOR[numberTheme])
                .negativeColorRes(Constants.ACCENT_COLOR[numberTheme])
                .neutralColorRes(Constants.ACCENT_COLOR[numberTheme])
                .titleColor(getResources().getColor(Constants.TEXT_COLOR[numberTheme]));
        // The shown dialog is kept so the new-playlist dialog can reopen it. A failure to show is
        // ignored.
        try {
            addToPlaylist = dialog.show();
        } catch (Exception ignored){}
    }

    /**
     * Rebuilt by each getDialogView; onPositive reads the spinner from the most recent dialog.
     */
    private Spinner spinner;
    /**
     * Loads all playlists into the playlists field and lists their names in the spinner. With no
     * playlists, or when loading fails, the spinner area is hidden and a no-playlists message is
     * shown.
     */
    private View getDialogView() {
        View view = View.inflate(this, R.layout.playlist_add_song_dialog, null);
        spinner = (Spinner) view.findViewById(R.id.spinner2);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setTextColor(getResources().getColor(Constants.TEXT_COLOR[numberTheme]));

        try {
            playlists = HelperFactory.getHelper().getPlaylistDAO().getAllPlaylists();

            if (playlists == null || playlists.size() == 0) {
                view.findViewById(R.id.spinnerLayout).setVisibility(View.GONE);
                text.setText(R.string.noPlaylists);
            } else {
                // Names are copied in list order, so spinner index i matches playlists.get(i).
                String[] data = new String[playlists.size()];
                for (int i = 0; i < playlists.size(); i++) {
                    data[i] = playlists.get(i).getName();
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, data);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            view.findViewById(R.id.spinnerLayout).setVisibility(View.GONE);
            text.setText(getString(R.string.noPlaylists));
        }

        return view;
    }

    /**
     * Create mode: songs but no playlist to edit.
     */
    private void showPlaylistDialog(List<Sound> list) {
        showPlaylistDialog(list, null);
    }

    /**
     * Serves two modes. With songs it creates a playlist and adds them. With no songs it edits the
     * given playlist's name and cover, and offers "open" to pick a cover image. Cancel clears both
     * cover fields.
     */
    private void showPlaylistDialog(final List<Sound> list, final Playlist playlist) {
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this)
                .title(R.string.addPlaylist)
                .customView(getDialogPlaylistView(playlist), true)
                .positiveText(R.string.create)
                .negativeText(R.string.cancel)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Save or create goes to onDialogClick, which dismisses the dialog only on
                        // success, so input errors keep it open.
                        onDialogClick(dialog, DialogInterface.BUTTON_POSITIVE, list, playlist);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                        // Reopens the add-to-playlist dialog only when creating from it. Both cover
                        // fields are reset so the next dialog starts empty.
                        if (addToPlaylist != null && list != null && list.size() > 0) addToPlaylist.show();
                        // Clearing both cover fields means a later picker result has nowhere to
                        // go.
                        filePath = null;
                        imagePath = Uri.EMPTY;
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // The neutral button, shown only in edit mode, starts the image picker
                        // through onDialogClick.
                        onDialogClick(dialog, DialogInterface.BUTTON_NEUTRAL, list, playlist);
                    }
                });
        // Edit mode relabels the positive button as save and adds the open button.
        if (list == null || list.size() == 0) {
            dialog.neutralText(R.string.open);
            dialog.positiveText(R.string.save);
        }
        // Colours every button and the title from the current theme's arrays.
        dialog.backgroundColorRes(Constants.ACTIONBAR_COLOR[numberTheme])
                .positiveColorRes(Constants.ACCENT_COLOR[numberTheme])
                .negativeColorRes(Constants.ACCENT_COLOR[numberTheme])
                .neutralColorRes(Constants.ACCENT_COLOR[numberTheme])
                .titleColor(getResources().getColor(Constants.TEXT_COLOR[numberTheme]));
        dialog.show();
    }

    /**
     * Handles the playlist dialog buttons: neutral starts the image picker, positive creates a
     * playlist with the given songs or saves edits to an existing one.
     */
    public void onDialogClick(MaterialDialog dialog, int buttonId, List<Sound> list, Playlist playlist) {
        // The dialog stays open while the picker runs, so onActivityResult can fill its cover
        // field.
        if (buttonId == DialogInterface.BUTTON_NEUTRAL) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(Intent.createChooser(intent, "Open"), PICKFILE_RESULT_CODE);
        } else {
            EditText name = (EditText)dialog.getCustomView().findViewById(R.id.name);

            // Songs present means create mode; an empty name shows a toast and keeps the dialog
            // open.
            if (list != null && list.size() > 0) {
                if (!TextUtils.isEmpty(name.getText().toString())) {
                    String type = "";
                    String link = "";
                    try {
                        // New playlists start with empty type and link. The songs below are linked
                        // by newPlaylist.getId(), so they depend on create leaving the stored id
                        // on the object.
                        Playlist newPlaylist = new Playlist(name.getText().toString(), type, link);
                        HelperFactory.getHelper().getPlaylistDAO().create(newPlaylist);

                        for (Sound sound : list) {
                            try {
                                sound.setIdPlaylist(newPlaylist.getId());
                                HelperFactory.getHelper().getSoundDao().create(sound);
                                if(list.size() > 1) Toast.makeText(MainActivity.this.getApplicationContext(), "\"" + sound.getArtist() + " - " + sound.getTitle() + "\" " + getString(R.string.addedSong), Toast.LENGTH_SHORT).show();
                                else Toast.makeText(MainActivity.this.getApplicationContext(), getString(R.string.song) + " " + getString(R.string.addedSong), Toast.LENGTH_SHORT).show();
                                // The dialog closes after the first song that saves; songs that
                                // fail later still show their error toast.
                                dialog.dismiss();
                            } catch (Exception e){
                                e.printStackTrace();
                                Toast.makeText(MainActivity.this.getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
                            }
                        }
                        // Selection mode ends after the loop, whether or not every song saved.
                        onLongClickFinish();
                    } catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this.getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.emptyName, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Edit mode; an empty name is refused with a toast and the dialog stays open.
                if (!TextUtils.isEmpty(name.getText().toString())) {
                    boolean isEdited = false;
                    // A picked image wins over typed text. Its scheme is stored as type, and a
                    // path containing "/storage/" is stored as "file".
                    if (imagePath != null && imagePath != Uri.EMPTY) {
                        // For example, a URI with path "/storage/emulated/0/a.jpg" is stored with
                        // type "file"; any other picked URI keeps its scheme, such as "content".
                        String type = imagePath.getScheme();
                        String link = imagePath.getPath();
                        if (link.contains("/storage/")) type = "file";
                        try {
                            HelperFactory.getHelper().getPlaylistDAO()
                                    .updatePlaylistCover(playlist.getId(), link, type);
                            isEdited = true;
                        } catch (Exception e){
                            e.printStackTrace();
                            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (filePath != null && !TextUtils.isEmpty(filePath.getText().toString()) &&
                                !playlist.getCover().equals(filePath.getText().toString())) {
                            String type = "url";
                            String link = filePath.getText().toString();
                            if (link.length() > 4) {
                                if (link.substring(link.length() - 4).equals(".jpg") || link.substring(link.length() - 4).equals(".png")) {
                                    try {
                                        HelperFactory.getHelper().getPlaylistDAO()
                                                .updatePlaylistCover(playlist.getId(), link, type);
                                        isEdited = true;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.wrong_link, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            } else {
                                Toast.makeText(this, R.string.wrong_link, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }
                    // A rename is written only when the name changed; any cover or name change
                    // sets isEdited.
                    if (!name.getText().toString().equals(playlist.getName())) {
                        try {
                            HelperFactory.getHelper().getPlaylistDAO()
                                    .renamePlaylist(playlist.getId(), name.getText().toString());
                            isEdited = true;
                        } catch (Exception e){
                            e.printStackTrace();
                            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
                        }
                    }
                    // Closes the dialog and clears the picked image. The saved toast appears only
                    // if something changed, and the playlist page refreshes if it is showing.
                    dialog.dismiss();
                    imagePath = Uri.EMPTY;
                    if (isEdited) Toast.makeText(this, R.string.saved, Toast.LENGTH_LONG).show();
                    if (playlistFragment != null) playlistFragment.update();
                } else {
                    Toast.makeText(this, R.string.emptyName, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows the opened playlist's name as the title and turns off the drawer indicator, so the
     * home button acts as back.
     */
    @Override
    public void onPlaylistClick(String name) {
        getSupportActionBar().setTitle(name);
        mDrawerToggle.setDrawerIndicatorEnabled(false);
    }

    /**
     * A failed version check is ignored.
     */
    @Override
    public void onError() {

    }

    /**
     * The result can arrive off the UI thread, so the dialog is posted to it.
     */
    @Override
    public void onSuccess(final List<Sound> sounds) {
        runOnUiThread(new Runnable() {
            public void run() {
                showUpdateDialog(sounds);
            }
        });
    }

    /**
     * The first sound's URL field carries JSON text. Its "version" is compared as a double with
     * the app's versionName, for example 1.6 against "1.5". Any exception skips the dialog
     * silently, including a versionName that Double.parseDouble cannot read, such as "1.2.3".
     */
    public void showUpdateDialog(List<Sound> sounds) {
        try {
            JSONObject json = new JSONObject(sounds.get(0).getUrl());
            Double version = json.getDouble("version");

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            if (version > Double.parseDouble(pInfo.versionName)) {

                String answer;
                // The notes for the device's language code are used when present; otherwise the
                // "default" entry is shown.
                if (!json.isNull(Locale.getDefault().getLanguage())) {
                    answer = json.getString(Locale.getDefault().getLanguage());
                } else {
                    answer = json.getString("default");
                }

                final AlertDialog.Builder invite = new AlertDialog.Builder(this, R.style.Dialog);
                invite.setTitle(getString(R.string.newVersion) + " " + version + " " + getString(R.string.available))
                        .setMessage(getString(R.string.updates) + " " + answer)
                        .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Open the app's store page
                                MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + MainActivity.this.getPackageName())));
                            }
                        })
                        .setNegativeButton(R.string.later, null)
                        .setNeutralButton(R.string.dontShow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stored so onCreate stops sending the version request.
                                MainActivity.this.sharedPreferences.dontShowUpdate();
                            }
                        }).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The position parameter hides the static field; this.position below is that static page
     * index. Index 0 is the header and does nothing, and the other indexes drop by one to match
     * the entry list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            // Header
            // DoNothing
        } else {
            position--;
            // After the shift, entries 4 and 9 leave the drawer open; every other entry closes it
            // first.
            if (position != 4 && position != 9) mDrawerLayout.closeDrawer(navigationView);
            switch (position) {
                case 0:
                    // Choosing the page already shown does nothing; a different page collapses the
                    // panel and rebuilds through switchFragment(true).
                    if (this.position != 0) {
                        this.position = 0;
                        switchFragment(true);
                    }
                    break;
                case 1:
                    if (this.position != 1) {
                        this.position = 1;
                        switchFragment(true);
                    }
                    break;
                case 2:
                    if (this.position != 2) {
                        this.position = 2;
                        switchFragment(true);
                    }
                    break;
                case 3:
                    // Show app wall with given params
                    SDKManager.showAppWall(this, true, null, false, false);

                    // Impression events carry the usual params plus request_type "appwall".
                    Map<String, String> params = getAnalyticsParams();
                    params.put("request_type", "appwall");
                    ModernTracker.getInstance(this.getApplicationContext()).sendEvent(ModernTracker.TrackEvent.IMPRESSION, params);
                    break;
                case 4:
                    break;
                case 5:
                    // With autoDismiss off, closing the dialog after send is left to
                    // supportDialog.send; cancel closes it here.
                    final SupportDialog supportDialog = new SupportDialog();
                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(this)
                            .customView(supportDialog.getView(this), true)
                            .positiveText(R.string.send_message)
                            .negativeText(R.string.cancel)
                            .autoDismiss(false)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    supportDialog.send(dialog);
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    dialog.dismiss();
                                }

                                @Override
                                public void onNeutral(MaterialDialog dialog) {

                                }
                            });
                    dialog.backgroundColorRes(Constants.ACTIONBAR_COLOR[numberTheme])
                            .positiveColorRes(Constants.ACCENT_COLOR[numberTheme])
                            .negativeColorRes(Constants.ACCENT_COLOR[numberTheme])
                            .neutralColorRes(Constants.ACCENT_COLOR[numberTheme])
                            .titleColor(getResources().getColor(Constants.TEXT_COLOR[numberTheme]))
                            .show();
                    break;
                case 6:
                    final SettingsDialog settingsDialog = new SettingsDialog();
                    new AlertDialog.Builder(MainActivity.this, Constants.DIALOG_THEME[numberTheme])
                            .setTitle(R.string.settings)
                            .setView(settingsDialog.getView(this))
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Settings are saved only on the save button; cancel drops the
                                    // edits.
                                    settingsDialog.saveSettings();
                                }
                            })
                            .show();
                    break;
                case 7:
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // Shares the app's text and store link as plain text through the system
                    // chooser.
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareText) + "\n" + getString(R.string.market_link));
                    intent.setType("text/plain");
                    startActivity(Intent.createChooser(intent, getString(R.string.shareWith)));
                    break;
                case 8:
                    new AlertDialog.Builder(MainActivity.this, Constants.DIALOG_THEME[numberTheme])
                            .setTitle(R.string.aboutUs)
                            .setView(new AboutDialog().getView(this))
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    break;
            }
        }
    }

    /**
     * If an artist or album detail view or a search query is active, My Music is made the current
     * page or told to refresh. The panel is then collapsed, unless the user is dragging it, and
     * the top view gets back its full height and opacity.
     */
    public void hidePanel() {
        if ((!TextUtils.isEmpty(ArtistAlbumFolderFragment.album) || !TextUtils.isEmpty(ArtistAlbumFolderFragment.artist))) {
            if (myMusicFragment == null) {
                position = 0;
                switchFragment(false);
            } else myMusicFragment.setUserVisibleHint(true);
        }
        // Any exception from this check is swallowed, and the panel still collapses below.
        try { if (!TextUtils.isEmpty(SearchFragment.query)) {
            if (myMusicFragment == null) {
                position = 0;
                switchFragment(false);
            } else myMusicFragment.search();
        }} catch (Exception e){}
        // While the panel is DRAGGING its state is left alone, so a drag in progress is not cut
        // off.
        if (mLayout != null && mLayout.getPanelState() != SlidingUpPanelLayout.PanelState.DRAGGING) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            findViewById(R.id.top).setAlpha(1);
            LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DEFAULT_PANEL_HEIGHT);
            findViewById(R.id.top).setLayoutParams(parameter);
        }
    }

    @Override
    public void songUpdated() {
        // Only the page that is showing has a non-null reference, so only that page refreshes its
        // now-playing marker.
        if (myMusicFragment != null) myMusicFragment.songUpdated();
        if (playlistFragment != null) playlistFragment.songUpdated();
    }

    @Override
    public void onPanelSlide(View panel, final float slideOffset) {
        // The top view fades and shrinks as the panel rises. At offset 0.5 it has alpha 0.5 and
        // half of DEFAULT_PANEL_HEIGHT; at 1 it is invisible and 0 pixels high.
        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.top).setAlpha(1 - slideOffset);
                LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (DEFAULT_PANEL_HEIGHT * (1 - slideOffset)));
                findViewById(R.id.top).setLayoutParams(parameter);
            }
        });

    }

    @Override
    public void onPanelCollapsed(View panel) {
        // The first collapse only arms canHide; each later one expands the media player toolbar
        // and ignores any failure.
        if (canHide) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        MediaPlayerFragment.expandToolbar();
                    } catch (Exception e) {
                    }
                }
            });
        } else canHide = true;

        // Re-arms the banner for the next expansion.
        if(!prevState){
            prevState = true;
        }
        // With ads on, the player banner is hidden while the panel is collapsed.
        if(!SharedHelper.getSharedPreferences().isWithoutAds())
            MediaPlayerFragment.setShowBanner(false);
    }

    @Override
    public void onPanelExpanded(View panel) {
        // Shows the banner once per collapse-to-expand cycle; prevState blocks repeats until the
        // next collapse.
        if(!SharedHelper.getSharedPreferences().isWithoutAds() && prevState) {
            MediaPlayerFragment.setShowBanner(true);
            prevState = false;
        }
    }

    @Override
    public void onPanelAnchored(View panel) {
        // The panel is not left anchored; reaching ANCHORED moves it straight to COLLAPSED.
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override
    public void onPanelHidden(View panel) {
    }

    /**
     * Applies the current theme by indexing the per-theme resource arrays with numberTheme. It
     * also builds the popup menu context that the sort button and getContextThemePopupMenu use.
     */
    private void setStyle(){
        // Navigation menu
        navigationView.setBackgroundColor(getResources().getColor(Constants.ACTIONBAR_COLOR[numberTheme]));
        ((ImageView)header.findViewById(R.id.header)).setImageResource(Constants.NAVIGATION_HEADER_IMAGE[numberTheme]);
        // Popup menu
        contextThemePopupMenu = new ContextThemeWrapper(this, Constants.POPUP_THEME[numberTheme]);
        // Toolbar
        toolbarPlay.setImageResource(Constants.TOOLBAR_PLAY_IMAGE[numberTheme]);
        // Selection icons use the theme's variants so they show against the toolbar colour.
        toolbarPlaylist.setImageResource(Constants.TOOLBAR_PLAYLIST_IMAGE[numberTheme]);
        toolbarDelete.setImageResource(Constants.TOOLBAR_DELETE_IMAGE[numberTheme]);
        // The toolbar and app bar share the theme's action bar colour.
        toolbar.setBackgroundColor(getResources().getColor(Constants.ACTIONBAR_COLOR[numberTheme]));
        // Sliding panel
        appBarLayout.setBackgroundColor(getResources().getColor(Constants.ACTIONBAR_COLOR[numberTheme]));
        ((ImageView)findViewById(R.id.nextMini)).setImageResource(Constants.MINI_NEXT_IMAGE[numberTheme]);
        ((TextView)findViewById(R.id.nameSong)).setTextColor(getResources().getColor(Constants.TEXT_COLOR[numberTheme]));
        ((TextView)findViewById(R.id.artistSong)).setTextColor(getResources().getColor(Constants.TEXT_COLOR[numberTheme]));
        ((ImageView)findViewById(R.id.playMini)).setBackgroundResource(Constants.MINI_PAUSE_IMAGE[numberTheme]);
    }
}
