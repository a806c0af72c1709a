/*
 * Wraps one private Android preferences file with a typed getter and setter for each setting. Each
 * setter writes through an editor with apply, and each getter supplies its own default when its
 * key is absent. The Android handle is a static field that every constructor call reassigns, so
 * all instances share whichever handle was set last. Package and folder settings are stored as
 * JSON object strings that their setters parse, change and rewrite.
 */
package brivadex.music.player.sharedpreferences;

import android.content.Context;

import org.json.JSONObject;

public class SharedPreferences {
    /**
     * The file name is the class's simple name, so renaming the class would point at a different,
     * empty file.
     */
    private static final String APP_SHARED_PREFS = SharedPreferences.class
            .getSimpleName();
    /**
     * Null until a constructor runs; calling any method before that throws NullPointerException.
     */
    static android.content.SharedPreferences sPref;


    /**
     * These strings are the stored key names; changing one makes earlier saved values unreachable.
     */
    private static final String NOT_SHOWN_FULLSCREEN = "NOT_SHOWN_FULLSCREEN";
    private static final String LAUNCH_COUNT = "LAUNCH_COUNT";
    private static final String DOWNLOADS_COUNT = "DOWNLOADS_COUNT";
    private static final String RATED = "RATED";
    private static final String RECENTLY_COUNT = "RECENTLY_COUNT";
    private static final String EQ_ENABLED = "EQ_ENABLED";
    private static final String BAND_LEVEL_1 = "BAND_LEVEL_1";
    private static final String BAND_LEVEL_2 = "BAND_LEVEL_2";
    private static final String BAND_LEVEL_3 = "BAND_LEVEL_3";
    private static final String BAND_LEVEL_4 = "BAND_LEVEL_4";
    private static final String BAND_LEVEL_5 = "BAND_LEVEL_5";
    private static final String BASS_BOOTS = "BASS_BOOTS";
    private static final String VIRTUALIZER = "VIRTUALIZER";
    private static final String EQUALIZER_PRESET = "EQUALIZER_PRESET";
    private static final String THEME = "THEME";
    private static final String SORT = "SORT";
    private static final String UPDATE = "UPDATE";
    private static final String SONG_DURATION = "SONG_DURATION";
    private static final String PACKAGES = "PACKAGES";
    private static final String FOLDERS = "FOLDERS";
    private static final String LAST_UPDATE = "LAST_UPDATE";
    private static final String PLAYER_SHOWED_FIRST_TIME = "PLAYER_SHOWED_FIRST_TIME";
    private static final String MENU_HINT_SHOWED_FIRST_TIME = "MENU_HINT_SHOWED_FIRST_TIME";
    private static final String MULTISELECT_HINT_SHOWED_FIRST_TIME = "MULTISELECT_HINT_SHOWED_FIRST_TIME";
    private static final String PLAYER_HINT_SHOWED_FIRST_TIME  = "PLAYER_HINT_SHOWED_FIRST_TIME";
    private static final String SEARCH_HINT_SHOWED_FIRST_TIME = "SEARCH_HINT_SHOWED_FIRST_TIME";
    private static final String INSTALL_DATE = "INSTALL_DATE";

    private static final String GENDER  = "GENDER";
    private static final String AGE  = "AGE";
    private static final String NO_ADS  = "NO_ADS";
    private static final String SHOW_COVERS = "SHOW_COVERS";
    private static final String INTERVALE = "INTERVALE";
    private static final String TOKENS_URL = "TOKENS_URL";
    private static final String WAIT_TIME = "WAIT_TIME";


    public void setSort (int sort)
    {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(SORT, sort);
        ed.apply();
    }

    /**
     * Returns 0 when no sort value has been stored.
     */
    public int getSort()
    {
        return sPref.getInt( SORT, 0 );
    }

    /**
     * Opens the file in MODE_PRIVATE and replaces the static handle that all instances share.
     */
    public SharedPreferences(Context context)
    {
        sPref = context.getSharedPreferences (APP_SHARED_PREFS, Context.MODE_PRIVATE);
    }

    public boolean isShownFullscreen( )
    {
        // Returns true until setShownFullscreen stores a value.
        return sPref.getBoolean(NOT_SHOWN_FULLSCREEN, true );
    }

    public void setShownFullscreen( boolean shownFullscreen)
    {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(NOT_SHOWN_FULLSCREEN, shownFullscreen );
        ed.apply();
    }

    /**
     * Increments rather than sets: it reads the current count, 0 when unset, and stores one more,
     * so the first call stores 1. apply updates the in-memory values at once, so back-to-back
     * calls see each other's result.
     */
    public void setLaunchCount()
    {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt( LAUNCH_COUNT, getLaunchCount() + 1 );
        ed.apply();
    }

    public int getLaunchCount( )
    {
        return sPref.getInt(LAUNCH_COUNT, 0 );
    }

    /**
     * Counts up from a default of 1, so the first call stores 2.
     */
    public void setDownloadsCount()
    {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt( DOWNLOADS_COUNT, getDownloadsCount() + 1 );
        ed.apply();
    }

    public int getDownloadsCount( )
    {
        return sPref.getInt(DOWNLOADS_COUNT, 1 );
    }

    public void setRecentlyCount( int count )
    {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt( RECENTLY_COUNT, count );
        ed.apply();
    }

    public int getRecentlyCount( )
    {
        // Returns 10 when nothing has been stored.
        return sPref.getInt(RECENTLY_COUNT, 10 );
    }

    public void setEqualizerEnabled( boolean isEnabled )
    {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(EQ_ENABLED, isEnabled );
        ed.apply();
    }

    public boolean isEqualizerEnabled()
    {
        // The equalizer counts as off until a value is stored.
        return sPref.getBoolean( EQ_ENABLED, false );
    }

    public void setBandLevel1( int levelValue )
    {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt( BAND_LEVEL_1, levelValue );
        ed.apply();
    }

    /**
     * Each of the five band getters returns 50 by default, the same as row 3 of EqualizerPresets.
     */
    public int getBandLevel1( )
    {
        return sPref.getInt(BAND_LEVEL_1, 50 );
    }

    public void setBandLevel2( int levelValue )
    {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt( BAND_LEVEL_2, levelValue );
        ed.apply();
    }

    public int getBandLevel2( )
    {
        return sPref.getInt(BAND_LEVEL_2, 50 );
    }

    public void setBandLevel3( int levelValue )
    {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt( BAND_LEVEL_3, levelValue );
        ed.apply();
    }

    public int getBandLevel3( )
    {
        return sPref.getInt(BAND_LEVEL_3, 50 );
    }

    public void setBandLevel4( int levelValue )
    {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt( BAND_LEVEL_4, levelValue );
        ed.apply();
    }

    public int getBandLevel4( )
    {
        return sPref.getInt(BAND_LEVEL_4, 50 );
    }

    public void setBandLevel5( int levelValue )
    {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt( BAND_LEVEL_5, levelValue );
        ed.apply();
    }

    public int getBandLevel5( )
    {
        return sPref.getInt(BAND_LEVEL_5, 50 );
    }


    public void setBassBoots( int levelValue )
    {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt( BASS_BOOTS, levelValue );
        ed.apply();
    }

    public int getBassBoots( )
    {
        // Returns 0 when unset; the virtualizer getter below has the same default.
        return sPref.getInt(BASS_BOOTS, 0 );
    }

    public void setVirtualizer( int levelValue )
    {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt( VIRTUALIZER, levelValue );
        ed.apply();
    }

    public int getVirtualizer( )
    {
        return sPref.getInt(VIRTUALIZER, 0 );
    }

    public void setEqualizerPreset( int index )
    {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt( EQUALIZER_PRESET, index );
        ed.apply();
    }

    public int getEqualizerPreset( )
    {
        // Defaults to 10, an index that none of the cases 0 to 9 in
        // EqualizerPresets.getPresetBandLevel match.
        return sPref.getInt( EQUALIZER_PRESET, 10 );
    }

    public void setTheme( int theme )
    {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt( THEME, theme );
        ed.apply();
    }

    public int getTheme( )
    {
        return sPref.getInt( THEME, 0 );
    }

    public boolean showUpdate(){
        // Defaults to true. dontShowUpdate and setShowUpdate(false) store the same value.
        return sPref.getBoolean(UPDATE, true);
    }

    public void dontShowUpdate(){
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean( UPDATE, false );
        ed.apply();
    }

    public void setShowUpdate(boolean showUpdate){
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean( UPDATE, showUpdate );
        ed.apply();
    }

    /**
     * Only ever stores true; no method in this class sets it back to false.
     */
    public void rated(){
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean( RATED, true );
        ed.apply();
    }

    public boolean isRated(){
        return sPref.getBoolean(RATED, false);
    }

    public void setSongDuration(int duration){
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt( SONG_DURATION, duration );
        ed.apply();
    }

    public int getSongDuration(){
        // Returns 5 when no duration has been stored.
        return sPref.getInt(SONG_DURATION, 5);
    }

    /**
     * Read-modify-write on the JSON map. It parses the stored string, sets one boolean entry keyed
     * by packageInstall, and rewrites the whole string. Example: a stored {} with ("a", true)
     * becomes {"a":true}. A parse or JSON error is swallowed, and nothing is written.
     */
    public void setPackages4Install(String packageInstall, boolean value){
        try{
            JSONObject object = new JSONObject(getPackages4Install());
            object.put(packageInstall, value);
            android.content.SharedPreferences.Editor ed = sPref.edit();
            ed.putString(PACKAGES, object.toString());
            ed.apply();
        }catch (Exception e){}
    }

    public String getPackages4Install(){
        // Defaults to an empty JSON object string, so the parse in the setter has valid input on
        // first use.
        return sPref.getString(PACKAGES, "{}");
    }

    /**
     * Same read-modify-write as setPackages4Install, applied to the folder map, with errors
     * silently dropped.
     */
    public void setShowFolders(String folderPath, boolean isShowed){
        try{
            JSONObject object = new JSONObject(getShowFolders());
            object.put(folderPath, isShowed);
            android.content.SharedPreferences.Editor ed = sPref.edit();
            ed.putString(FOLDERS, object.toString());
            ed.apply();
        }catch (Exception e){}
    }

    /**
     * Replaces the whole folder string as given. A value that is not JSON makes the keyed
     * overload's parse throw, so its updates are dropped.
     */
    public void setShowFolders(String folders){
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putString(FOLDERS, folders);
        ed.apply();
    }

    public String getShowFolders(){
        return sPref.getString(FOLDERS, "{}");
    }

    public void setLastUpdate(int lastUpdates){
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt( LAST_UPDATE, lastUpdates );
        ed.apply();
    }

    public int getLastUpdate(){
        // Returns 43 when no value has been stored.
        return sPref.getInt(LAST_UPDATE, 43);
    }

    public boolean isPlayerShowedFisrtTime() {
        return sPref.getBoolean(PLAYER_SHOWED_FIRST_TIME, true);
    }

    /**
     * Stored as a long; getInstallDate returns 0 when unset.
     */
    public void setInstallDate(long ms){
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putLong( INSTALL_DATE, ms );
        ed.apply();
    }

    public long getInstallDate(){
        return sPref.getLong(INSTALL_DATE, 0);
    }

    public void setGender(String gender){
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putString( GENDER, gender);
        ed.apply();
    }

    public String getGender(){
        return sPref.getString(GENDER, "");
    }

    public void setAge(int age){
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt( AGE, age);
        ed.apply();
    }

    public int getAge(){
        return sPref.getInt(AGE, 0);
    }

    /**
     * Only ever stores true.
     */
    public void setWithoutAds(){
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean( NO_ADS, true);
        ed.apply();
    }

    public boolean isWithoutAds(){
        return sPref.getBoolean(NO_ADS, false);
    }

    public void enableCovers(boolean value){
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean( SHOW_COVERS, value);
        ed.apply();
    }

    public boolean isCoversEnabled(){
        // Covers count as enabled until a value is stored.
        return sPref.getBoolean(SHOW_COVERS, true);
    }

    public void setIntervale(int intervale){
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt( INTERVALE, intervale);
        ed.apply();
    }

    public int getIntervale(){
        // Stored in seconds but returned in milliseconds. The default of 300 gives 300000, and a
        // stored 60 gives 60000, so setIntervale takes seconds.
        return sPref.getInt(INTERVALE, 300) * 1000;
    }

    public void setTokensUrl(String url){
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putString( TOKENS_URL, url);
        ed.apply();
    }

    public void setWaitTime(int waitTime){
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt( WAIT_TIME, waitTime);
        ed.apply();
    }

    public int getWaitTime(){
        // Also scaled by 1000: the default of 10 returns 10000, and setWaitTime takes the unscaled
        // value.
        return sPref.getInt(WAIT_TIME, 10) * 1000;
    }
}
