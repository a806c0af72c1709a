/*
 * Shows and edits the audio effect settings of the playing service: five equalizer bands, a bass
 * boost, a virtualizer, a preset spinner and an on/off switch, with a live waveform drawn above
 * them. onCreateView inflates a themed layout, makes this fragment the listener of the bars,
 * switch and spinner, restores their state from the shared preferences and then fetches the
 * Equalizer, BassBoost and Virtualizer objects from the application's service. Each change to a
 * bar goes through onProgressChanged, which converts the bar position into an effect value,
 * applies it, saves it and turns an edit of a built-in preset into the user preset at index 10.
 * The systemChange flag keeps bar moves made by the code from being saved or applied as user
 * edits.
 */
package brivadex.music.player.fragments;

import android.annotation.SuppressLint;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import brivadex.music.player.JustMusicApplication;
import brivadex.music.player.R;
import brivadex.music.player.interfaces.TolbarClickListener;
import brivadex.music.player.mediaplayer.EqualizerPresets;
import brivadex.music.player.sharedpreferences.SharedHelper;
import brivadex.music.player.sharedpreferences.SharedPreferences;
import brivadex.music.player.widgets.VisualizerView;

import static brivadex.music.player.utils.Constants.BACKGROUND_CARD_EQ_COLOR;
import static brivadex.music.player.utils.Constants.BACKGROUND_COLOR;
import static brivadex.music.player.utils.Constants.BACK_EQ_IMAGE;
import static brivadex.music.player.utils.Constants.SHARE_EQ_IMAGE;
import static brivadex.music.player.utils.Constants.TEXT_EQ_COLOR;
import static brivadex.music.player.utils.Constants.THEMES;

/**
 * One instance is the listener for the switch, all seven bars and the spinner, so each callback
 * works out which widget raised it.
 */
public class EqualizerFragment extends Fragment implements
        SwitchCompat.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Height of the waveform view in density-independent pixels; it is multiplied by the screen
     * density when the view is added, so at density 2.0 it becomes 100 pixels.
     */
    private static final float VISUALIZER_HEIGHT_DIP = 50f;
    /**
     * The three effect objects are owned by the service and fetched from it in onCreateView; they
     * stay null when no service exists, and a null equalizer makes onProgressChanged ignore every
     * bar.
     */
    private Equalizer equalizer = null;
    private BassBoost bassBoost = null;
    private Virtualizer virtualizer = null;
    private SharedPreferences sharedPrefs;
    /**
     * Captures the output of the service's audio session for the waveform view; created in
     * onCreateView and released in onDestroy.
     */
    private Visualizer visualizer = null;
    /**
     * True while onEqualizerChanged moves the band bars itself, so onProgressChanged neither saves
     * nor applies those moves.
     */
    private boolean systemChange;
    /**
     * Fallback band level bounds used until the equalizer reports its own range; Equalizer band
     * levels are in millibels, so these bounds are plus or minus 15 dB.
     */
    private int min_level = -1500;
    private int max_level = 1500;

    private SeekBar seekBar1;
    private SeekBar seekBar2;
    private SeekBar seekBar3;
    private SeekBar seekBar4;
    private SeekBar seekBar5;
    private SeekBar seekBar6;
    private SeekBar seekBar7;

    private Toolbar toolbar;
    private Spinner spinner;
    private TextView equalizerText;
    private TextView topText;
    private TextView middleText;
    private TextView bottomText;
    private TextView bassBoostText;
    private TextView virtualizerText;
    private ImageView backEqualizer;
    private ImageView shareEqualizer;
    private CardView cardView;
    private TextView hz1, hz2, hz3, hz4, hz5;

    private int numberTheme;


    /**
     * Receives the navigation, back and share clicks; it may be null, as the constructor comment
     * describes.
     */
    TolbarClickListener menuItemClickListener;

    public EqualizerFragment() {
    }

    /**
     * When the fragment is recreated through the empty constructor, the listener is null until
     * PlayerScreenFragment's pager sets it. Every click handler checks for that.
     */
    @SuppressLint("ValidFragment")
    public EqualizerFragment(TolbarClickListener menuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener;
    }

    /**
     * Builds the fragment through the argument constructor, so the click listener is set at once.
     */
    public static EqualizerFragment newInstance(TolbarClickListener menuItemClickListener) {
        return new EqualizerFragment(menuItemClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        numberTheme = JustMusicApplication.getNumberTheme();

        // Cloning the inflater into a context wrapped in the chosen theme makes every view of the
        // layout take its attributes from THEMES[numberTheme] instead of the activity's theme.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), THEMES[numberTheme]);
        inflater = inflater.cloneInContext(contextThemeWrapper);

        View view = inflater.inflate(R.layout.equalizer_fragment, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.my_awesome_toolbar);
        // Exceptions and Errors thrown while building the preset spinner are swallowed, so the
        // rest of the screen still builds.
        try {
            spinner = (Spinner) view.findViewById(R.id.equalizer_spinner);
            initTolbarMenu(toolbar.getMenu());
        } catch (Exception | Error e) {
        }

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuItemClickListener != null) {
                    menuItemClickListener.onNavigationItemClick();
                }
            }
        });


        equalizerText = (TextView) view.findViewById(R.id.equalizer_text);
        topText = (TextView) view.findViewById(R.id.top_text);
        middleText = (TextView) view.findViewById(R.id.middle_text);
        bottomText = (TextView) view.findViewById(R.id.bottom_text);
        hz1 = (TextView) view.findViewById(R.id.hz1);
        hz2 = (TextView) view.findViewById(R.id.hz2);
        hz3 = (TextView) view.findViewById(R.id.hz3);
        hz4 = (TextView) view.findViewById(R.id.hz4);
        hz5 = (TextView) view.findViewById(R.id.hz5);
        bassBoostText = (TextView) view.findViewById(R.id.bass_boost_text);
        virtualizerText = (TextView) view.findViewById(R.id.virtualizer_text);
        backEqualizer = (ImageView) view.findViewById(R.id.back_equalizer);
        shareEqualizer = (ImageView) view.findViewById(R.id.share_equalizer);

        // Back and share both pass the clicked view itself, so the listener tells them apart by
        // the view it receives.
        backEqualizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuItemClickListener != null) {
                    menuItemClickListener.equalizerItemClick(v);
                }
            }
        });
        shareEqualizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuItemClickListener != null) {
                    menuItemClickListener.equalizerItemClick(v);
                }
            }
        });

        cardView = (CardView) view.findViewById(R.id.cardView);
        sharedPrefs = SharedHelper.getSharedPreferences();

        try {
            // Any failure, such as no running service, leaves the visualizer without a view. Error
            // is also caught, so the rest of the screen still builds.
            // A visualizer of an earlier view of this fragment is released first.
            if (visualizer != null) visualizer.release();
            visualizer = new Visualizer(JustMusicApplication.getSevice().getAudioSessionId());

            final VisualizerView visualizerView = new VisualizerView(getActivity());
            visualizerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (VISUALIZER_HEIGHT_DIP * getResources().getDisplayMetrics().density)));
            ((LinearLayout) view.findViewById(R.id.layout)).addView(visualizerView);

            try {
                // Asks for the largest capture size the platform allows; if that call throws, the
                // exception is swallowed and the default size stays.
                visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            } catch (Exception e) {
            }
            // Only waveform data is requested (waveform true, FFT false), delivered at half the
            // highest capture rate, and each buffer is handed to the view to redraw.
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    visualizerView.updateVisualizer(bytes);
                }

                public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);

            visualizer.setEnabled(true);
        } catch (Exception | Error e) {
        }

        // Bars 1 to 5 get their listener before onEqualizerChanged sets their progress; bars 6 and
        // 7 are only looked up here and get their listener and saved value further down.
        seekBar1 = (SeekBar) view.findViewById(R.id.seekBar1);
        seekBar1.setOnSeekBarChangeListener(this);
        seekBar2 = (SeekBar) view.findViewById(R.id.seekBar2);
        seekBar2.setOnSeekBarChangeListener(this);
        seekBar3 = (SeekBar) view.findViewById(R.id.seekBar3);
        seekBar3.setOnSeekBarChangeListener(this);
        seekBar4 = (SeekBar) view.findViewById(R.id.seekBar4);
        seekBar4.setOnSeekBarChangeListener(this);
        seekBar5 = (SeekBar) view.findViewById(R.id.seekBar5);
        seekBar5.setOnSeekBarChangeListener(this);
        seekBar6 = (SeekBar) view.findViewById(R.id.seekBar6);
        seekBar7 = (SeekBar) view.findViewById(R.id.seekBar7);

        // Restores the five band bars from the selected preset or from the saved user levels;
        // equalizer is still null at this point, so the resulting progress callbacks change
        // nothing.
        onEqualizerChanged();

        seekBar6 = (SeekBar) view.findViewById(R.id.seekBar6);
        seekBar6.setOnSeekBarChangeListener(this);
        // Because equalizer is still null, restoring the bass boost and virtualizer values only
        // moves the bars; the effects themselves are not touched from here.
        seekBar6.setProgress(sharedPrefs.getBassBoots());

        seekBar7 = (SeekBar) view.findViewById(R.id.seekBar7);
        seekBar7.setOnSeekBarChangeListener(this);
        seekBar7.setProgress(sharedPrefs.getVirtualizer());

        SwitchCompat enable = (SwitchCompat) view.findViewById(R.id.switch1);
        // The saved state is set before the listener is attached, so restoring it does not fire
        // onCheckedChanged.
        enable.setChecked(sharedPrefs.isEqualizerEnabled());
        enable.setOnCheckedChangeListener(this);

        if (JustMusicApplication.getSevice() != null) {
            // The service runs initEqualizer right after its equalizer is fetched; the bars' value
            // scale then comes from the equalizer's reported band range, or from the fallback
            // bounds if reading it throws.
            this.equalizer = JustMusicApplication.getSevice().getEqualizer();
            JustMusicApplication.getSevice().initEqualizer();
            try {
                short[] range = equalizer.getBandLevelRange();
                min_level = range[0];
                max_level = range[1];
            } catch (Exception e) {
                min_level = -1500;
                max_level = 1500;
            }
            this.bassBoost = JustMusicApplication.getSevice().getBassBoost();
            this.virtualizer = JustMusicApplication.getSevice().getVirtualizer();
        }
        // Enables or disables the controls to match the saved switch state, writing that same
        // value back to the preferences.
        setEnableEqualizerSettigns(SharedHelper.getSharedPreferences().isEqualizerEnabled());


        setStyle();
        return view;
    }


    /**
     * Fills the preset spinner and selects the saved preset; the order of names matters, since
     * positions 0 to 9 are passed on as preset numbers and position 10, User settings, stands for
     * the levels saved in the preferences.
     */
    private void initTolbarMenu(Menu menu) {
        spinner.setOnItemSelectedListener(this);
        String[] data = {"Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock", "User settings"};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(SharedHelper.getSharedPreferences().getEqualizerPreset());
    }

    /**
     * Releases the visualizer so its capture ends with the fragment; the effect objects belong to
     * the service and are left as they are.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (visualizer != null)
            visualizer.release();
    }

    /**
     * Persists the enabled flag and enables or disables the spinner and all seven bars, so while
     * the switch is off none of them can be moved by the user.
     */
    private void setEnableEqualizerSettigns(boolean isEnable) {
        sharedPrefs.setEqualizerEnabled(isEnable);
        spinner.setEnabled(isEnable);
        seekBar1.setEnabled(isEnable);
        seekBar2.setEnabled(isEnable);
        seekBar3.setEnabled(isEnable);
        seekBar4.setEnabled(isEnable);
        seekBar5.setEnabled(isEnable);
        seekBar6.setEnabled(isEnable);
        seekBar7.setEnabled(isEnable);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setEnableEqualizerSettigns(isChecked);
        if (JustMusicApplication.getSevice() != null)
            JustMusicApplication.getSevice().initEqualizer();
    }

    /**
     * Bar progress is read as a percentage of the band level range: emitval = min_level +
     * (max_level - min_level) * level / 100. With the fallback range -1500..1500, level 0 gives
     * -1500, level 50 gives -1500 + 3000*50/100 = 0, and level 100 gives 1500. Changes are ignored
     * when no equalizer was fetched or while systemChange is set.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int level, boolean fromUser) {
        if (equalizer != null && !systemChange) {

            int min_emit_level = min_level;
            int max_emit_level = max_level - min_level;

            int emitval = min_emit_level + (max_emit_level * level) / 100;

            try {
                switch (seekBar.getId()) {
                    case R.id.seekBar1:
                        // A band level reaches the equalizer only while the switch is on, but the
                        // bar position is saved either way.
                        if (sharedPrefs.isEqualizerEnabled())
                            equalizer.setBandLevel((short) 0, (short) (emitval));
                        sharedPrefs.setBandLevel1(level);
                        break;
                    case R.id.seekBar2:
                        if (sharedPrefs.isEqualizerEnabled())
                            equalizer.setBandLevel((short) 1, (short) (emitval));
                        sharedPrefs.setBandLevel2(level);
                        break;
                    case R.id.seekBar3:
                        if (sharedPrefs.isEqualizerEnabled())
                            equalizer.setBandLevel((short) 2, (short) (emitval));
                        sharedPrefs.setBandLevel3(level);
                        break;
                    case R.id.seekBar4:
                        if (sharedPrefs.isEqualizerEnabled())
                            equalizer.setBandLevel((short) 3, (short) (emitval));
                        sharedPrefs.setBandLevel4(level);
                        break;
                    case R.id.seekBar5:
                        if (sharedPrefs.isEqualizerEnabled())
                            equalizer.setBandLevel((short) 4, (short) (emitval));
                        sharedPrefs.setBandLevel5(level);
                        break;
                    case R.id.seekBar6:
                        // Bass boost is switched on only for a positive level, and its strength is
                        // the level times ten, so level 50 gives 500; this is applied without
                        // checking the enabled flag.
                        bassBoost.setEnabled(level > 0 ? true : false);
                        bassBoost.setStrength((short) (level * 10));
                        sharedPrefs.setBassBoots(level);
                        JustMusicApplication.getSevice().initBassBoost();
                        break;
                    case R.id.seekBar7:
                        // The virtualizer follows the same rule as bass boost: on only above zero,
                        // with a strength of ten times the level.
                        virtualizer.setEnabled(level > 0 ? true : false);
                        virtualizer.setStrength((short) (level * 10));
                        sharedPrefs.setVirtualizer(level);
                        JustMusicApplication.getSevice().initVirtualizer();
                        break;

                }

                // Runs for every bar after its value is saved; if any call above throws, the
                // exception is swallowed and this step is skipped.
                equalizerChanged(seekBar.getId());
            } catch (Exception e) {
            }


        }
    }


    /**
     * When a built-in preset is selected and one of the five band bars moved, the preset becomes
     * User settings: the moved bar was already saved, so only the other four are copied from their
     * bars, which still show the preset. For example, moving bar 2 under Jazz keeps Jazz's other
     * four levels as the new user levels. The bass boost and virtualizer bars never change the
     * preset.
     */
    private void equalizerChanged(int id) {
        if (sharedPrefs.getEqualizerPreset() != 10 && id != R.id.seekBar6 && id != R.id.seekBar7) {

            if (id != R.id.seekBar1)
                sharedPrefs.setBandLevel1(seekBar1.getProgress());
            if (id != R.id.seekBar2)
                sharedPrefs.setBandLevel2(seekBar2.getProgress());
            if (id != R.id.seekBar3)
                sharedPrefs.setBandLevel3(seekBar3.getProgress());
            if (id != R.id.seekBar4)
                sharedPrefs.setBandLevel4(seekBar4.getProgress());
            if (id != R.id.seekBar5)
                sharedPrefs.setBandLevel5(seekBar5.getProgress());

            equalizerChanged();
            // The service runs initEqualizer once the preset has become index 10.
            JustMusicApplication.getSevice().initEqualizer();
        }
    }

    /**
     * Moves the spinner, the preferences and the service to preset 10, User settings, in that
     * order.
     */
    public void equalizerChanged() {
        spinner.setSelection(10);
        SharedHelper.getSharedPreferences().setEqualizerPreset(10);
        JustMusicApplication.getSevice().setPreset((short) 10);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Sets the five band bars from the preset table for presets 0 to 9, or from the saved user
     * levels for 10 and above. With systemChange set, onProgressChanged neither applies nor saves
     * these moves, so the saved user levels survive a visit to a built-in preset.
     */
    public void onEqualizerChanged() {
        int preset = sharedPrefs.getEqualizerPreset();

        systemChange = true;

        if (preset < 10) {
            int[] presetBands = EqualizerPresets.getPresetBandLevel(preset);
            seekBar1.setProgress(presetBands[0]);
            seekBar2.setProgress(presetBands[1]);
            seekBar3.setProgress(presetBands[2]);
            seekBar4.setProgress(presetBands[3]);
            seekBar5.setProgress(presetBands[4]);
        } else {
            seekBar1.setProgress(sharedPrefs.getBandLevel1());
            seekBar2.setProgress(sharedPrefs.getBandLevel2());
            seekBar3.setProgress(sharedPrefs.getBandLevel3());
            seekBar4.setProgress(sharedPrefs.getBandLevel4());
            seekBar5.setProgress(sharedPrefs.getBandLevel5());
        }
        systemChange = false;
    }

    /**
     * Stores the chosen position as the preset, passes it to the service when one exists, then
     * moves the bars to match; choosing User settings brings back the last saved levels.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        SharedHelper.getSharedPreferences().setEqualizerPreset(position);
        if (JustMusicApplication.getSevice() != null)
            JustMusicApplication.getSevice().setPreset((short) position);
        onEqualizerChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Colours the toolbar, card, icons and every label from tables indexed by the same numberTheme
     * used to inflate the layout, so each table needs an entry for every theme index.
     */
    private void setStyle() {
        toolbar.setBackgroundColor(getResources().getColor(BACKGROUND_COLOR[numberTheme]));
        backEqualizer.setImageResource(BACK_EQ_IMAGE[numberTheme]);
        shareEqualizer.setImageResource(SHARE_EQ_IMAGE[numberTheme]);
        cardView.setCardBackgroundColor(getResources().getColor(BACKGROUND_CARD_EQ_COLOR[numberTheme]));
        equalizerText.setTextColor(getResources().getColor(TEXT_EQ_COLOR[numberTheme]));
        topText.setTextColor(getResources().getColor(TEXT_EQ_COLOR[numberTheme]));
        middleText.setTextColor(getResources().getColor(TEXT_EQ_COLOR[numberTheme]));
        bottomText.setTextColor(getResources().getColor(TEXT_EQ_COLOR[numberTheme]));
        hz1.setTextColor(getResources().getColor(TEXT_EQ_COLOR[numberTheme]));
        hz2.setTextColor(getResources().getColor(TEXT_EQ_COLOR[numberTheme]));
        hz3.setTextColor(getResources().getColor(TEXT_EQ_COLOR[numberTheme]));
        hz4.setTextColor(getResources().getColor(TEXT_EQ_COLOR[numberTheme]));
        hz5.setTextColor(getResources().getColor(TEXT_EQ_COLOR[numberTheme]));
        bassBoostText.setTextColor(getResources().getColor(TEXT_EQ_COLOR[numberTheme]));
        virtualizerText.setTextColor(getResources().getColor(TEXT_EQ_COLOR[numberTheme]));
    }
}
