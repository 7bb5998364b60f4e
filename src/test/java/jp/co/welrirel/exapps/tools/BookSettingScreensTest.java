/*
 * Runs one test for each book setting screen. The test seeds a value, starts the screen from an
 * explicit intent, checks that the first row of its setting list shows that value, makes a new
 * choice on that row, and reads the stored value back. Every Screen row supplies four steps:
 * storing a value through FontSettings or shared preferences, reading what the row shows, choosing
 * on the row, and reading what is stored. Slider, Radios and Choice share the show and choose
 * steps for one widget kind, so most rows add only the store and read-back steps.
 */
package jp.co.welrirel.exapps.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.bsfw.setting.dbaccess.SettingRecord;
import jp.co.welrirel.bsfw.setting.provider.FontListTable;
import jp.co.welrirel.bsfw.setting.provider.SettingProviderContract;
import jp.co.welrirel.exapps.tools.view.SliderCheckBox;
import jp.co.welrirel.exapps.view.wrapper.BookOpening;
import jp.co.welrirel.util.ResourceIds.ViewIds;

/**
 * Each book setting screen as Android starts it: it shows the value stored through
 * SettingProviderImpl, and the new choice made on the screen is stored and read back.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BookSettingScreensTest {

    /** One screen: how its value is stored, shown, chosen and read back. */
    abstract static class Screen {
        final Class<? extends Activity> activity;
        /**
         * seeded and chosen are compared with assertEquals against what shown and stored return,
         * so their boxed types must match: Integer for positions and sizes, Boolean for switches.
         */
        final Object seeded;
        final Object chosen;

        Screen(Class<? extends Activity> activity, Object seeded, Object chosen) {
            this.activity = activity;
            this.seeded = seeded;
            this.chosen = chosen;
        }

        /**
         * Writes the seeded value before the screen starts.
         */
        abstract void store(FontSettings settings, Context context, Object value);

        /**
         * Reads back, from the first row, the value the screen displays.
         */
        abstract Object shown(Activity activity, View body);

        /**
         * Acts on the row the way a user would, which should make the screen store the value.
         */
        abstract void choose(Activity activity, View body, Object value);

        /**
         * Reads the stored value back through the same store the screen writes to.
         */
        abstract Object stored(FontSettings settings, Context context);

        @Override
        public String toString() {
            // The @Parameters name "{0}" uses this, so each run is named after its screen, for
            // example "FontSize".
            return activity.getSimpleName();
        }
    }

    /** A slider screen: the activity is the slider's listener. */
    abstract static class Slider extends Screen {
        final int slider;

        Slider(Class<? extends Activity> activity, int slider, boolean seeded) {
            // chosen is always the opposite of seeded; for example RubyDisplay is seeded true and
            // chosen false.
            super(activity, seeded, !seeded);
            this.slider = slider;
        }

        @Override
        Object shown(Activity activity, View body) {
            return ((SliderCheckBox) body.findViewById(slider)).isChecked();
        }

        /** Drags the slider across its middle, towards the new state. */
        @Override
        void choose(Activity activity, View body, Object value) {
            SeekBar bar = (SeekBar) body.findViewById(slider).findViewById(ViewIds.seekBar);
            // setProgress alone does not report the end of a drag, so the listener the screen
            // registered is given onStopTrackingTouch directly.
            bar.setProgress((Boolean) value ? 70 : 30);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
    }

    /** A screen of radio buttons, each standing for one stored value. */
    abstract static class Radios extends Screen {
        final int group;
        final int[] buttons;
        final Object[] values;

        Radios(Class<? extends Activity> activity, int group, int[] buttons, Object[] values, int seeded, int chosen) {
            // seeded and chosen are indexes into values. For PageEfficacy, values {1, 3, 2} with
            // indexes 2 and 1 give a seeded 2 and a chosen 3.
            super(activity, values[seeded], values[chosen]);
            this.group = group;
            this.buttons = buttons;
            this.values = values;
        }

        @Override
        Object shown(Activity activity, View body) {
            // The checked button's id is mapped back to its value; with no match the result is
            // null, which then fails against the seeded value.
            int checked = ((RadioGroup) body.findViewById(group)).getCheckedRadioButtonId();
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i] == checked) {
                    return values[i];
                }
            }
            return null;
        }

        /**
         * indexOf finds the button for the value, so the values of a screen must be distinct.
         */
        @Override
        void choose(Activity activity, View body, Object value) {
            ((RadioGroup) body.findViewById(group)).check(buttons[Arrays.asList(values).indexOf(value)]);
        }
    }

    /** A spinner screen: the position is the stored value. */
    abstract static class Choice extends Screen {
        final int spinner;

        Choice(Class<? extends Activity> activity, int spinner, int seeded, int chosen) {
            // Here seeded and chosen are spinner positions, boxed as Integer to match
            // getSelectedItemPosition.
            super(activity, seeded, chosen);
            this.spinner = spinner;
        }

        @Override
        Object shown(Activity activity, View body) {
            return ((Spinner) body.findViewById(spinner)).getSelectedItemPosition();
        }

        @Override
        void choose(Activity activity, View body, Object value) {
            Spinner view = (Spinner) body.findViewById(spinner);
            AdapterView.OnItemSelectedListener listener = view.getOnItemSelectedListener();
            // The screen's own listener is called with the position as both the position and the
            // id, and with a null row view.
            listener.onItemSelected(view, null, (Integer) value, (Integer) value);
        }
    }

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each entry wraps a single Screen, which the runner hands to the constructor.
        return Arrays.asList(new Object[][] {
            {new Screen(FontSize.class, 30, 40) {
                void store(FontSettings s, Context c, Object v) { s.setCharctorSize((Integer) v); }
                Object shown(Activity a, View b) {
                    // The seek bar's progress counts up from the minimum character size, so the
                    // size shown is progress plus that minimum. If the minimum were 10, a stored
                    // 30 would show as progress 20.
                    return ((SeekBar) b.findViewById(ViewIds.font_size_seekbar)).getProgress()
                        + new FontSettings(a).getMinCharctorSize();
                }
                void choose(Activity a, View b, Object v) {
                    SeekBar bar = (SeekBar) b.findViewById(ViewIds.font_size_seekbar);
                    // The chosen size is turned back into progress before the activity, as the
                    // seek bar's listener, is told the drag ended.
                    bar.setProgress((Integer) v - new FontSettings(a).getMinCharctorSize());
                    ((SeekBar.OnSeekBarChangeListener) a).onStopTrackingTouch(bar);
                }
                Object stored(FontSettings s, Context c) { return s.getCharctorSize(); }
            }},
            {new Screen(FontType.class, 0, 1) {
                // values are positions in the font list; the stored value is that font's id
                void store(FontSettings s, Context c, Object v) {
                    // One selectable font row is added through the provider, so the list can be
                    // indexed by position.
                    ContentValues font = new ContentValues();
                    font.put(FontListTable.NAME_COLUMN, "Test serif");
                    font.put(FontListTable.PATH_COLUMN, "/fonts/test-serif.ttf");
                    font.put(FontListTable.SELECTABLE_COLUMN, 1);
                    font.put(FontListTable.REAL_NAME_COLUMN, "serif");
                    c.getContentResolver().insert(Uri.withAppendedPath(SettingProviderContract.CONTENT_URI,
                            "fontlist/" + FontListTable.PROVIDER_NAME), font);
                    // What is stored is the flags of the font at position v, not the position
                    // itself.
                    s.setFontIndex(s.getFontList().get((Integer) v).getFlags());
                }
                Object shown(Activity a, View b) {
                    // The checked radio id is compared with a list position, so this screen's
                    // radio ids must equal the positions in the font list.
                    return ((RadioGroup) b.findViewById(ViewIds.radio_group)).getCheckedRadioButtonId();
                }
                void choose(Activity a, View b, Object v) {
                    ((RadioGroup) b.findViewById(ViewIds.radio_group)).check((Integer) v);
                }
                Object stored(FontSettings s, Context c) {
                    List<SettingRecord> fonts = s.getFontList();
                    // Maps the stored flags back to their position in the list; -1 means no font
                    // matched.
                    for (int i = 0; i < fonts.size(); i++) {
                        if (fonts.get(i).getFlags() == s.getFontIndex()) {
                            return i;
                        }
                    }
                    return -1;
                }
            }},
            {new Radios(FontDirection.class, ViewIds.radio_group,
                    new int[] {ViewIds.direction_default, ViewIds.direction_alternate}, new Object[] {true, false}, 1, 0) {
                void store(FontSettings s, Context c, Object v) { s.setCharctorOrientation((Boolean) v); }
                Object stored(FontSettings s, Context c) { return s.getCharctorOrientation(); }
            }},
            {new Choice(DisplayColor.class, ViewIds.color_spinner, 3, 6) {
                void store(FontSettings s, Context c, Object v) { s.setViewColor((Integer) v); }
                Object stored(FontSettings s, Context c) { return s.getViewColor(); }
            }},
            {new Radios(PageEfficacy.class, ViewIds.radio_group,
                    new int[] {ViewIds.page_effect_button_first, ViewIds.page_effect_button_second,
                        ViewIds.page_effect_button_third}, new Object[] {1, 3, 2}, 2, 1) {
                void store(FontSettings s, Context c, Object v) { s.setPageEffect((Integer) v); }
                Object stored(FontSettings s, Context c) { return s.getPageEffect(); }
            }},
            {new Radios(ImageSize.class, ViewIds.radio_group,
                    new int[] {ViewIds.picture_size_option_first, ViewIds.picture_size_option_second},
                    new Object[] {0, 1}, 1, 0) {
                void store(FontSettings s, Context c, Object v) { s.setPictureSize((Integer) v); }
                Object stored(FontSettings s, Context c) { return s.getPictureSize(); }
            }},
            {new Slider(RubyDisplay.class, ViewIds.slider_check_box, true) {
                void store(FontSettings s, Context c, Object v) { s.setRuby((Boolean) v); }
                Object stored(FontSettings s, Context c) { return s.getRuby(); }
            }},
            {new Slider(ColumnsDisplay.class, ViewIds.columnsSlider, false) {
                // The switch is stored as 1 or 0 and read back as a test against 1, so a Boolean
                // is compared.
                void store(FontSettings s, Context c, Object v) { s.setColumnComposing((Boolean) v ? 1 : 0); }
                Object stored(FontSettings s, Context c) { return s.getColumnComposing() == 1; }
            }},
            {new Slider(BoldSettings.class, ViewIds.sliderButton, false) {
                void store(FontSettings s, Context c, Object v) { s.setBold((Boolean) v); }
                Object stored(FontSettings s, Context c) { return s.getBold(); }
            }},
            {new Slider(FitHorizonActivity.class, ViewIds.fit_horizon_slider, true) {
                void store(FontSettings s, Context c, Object v) { s.setFitHorizon((Boolean) v); }
                Object stored(FontSettings s, Context c) { return s.getFitHorizon(); }
            }},
            {new Radios(FlingScrollActivity.class, ViewIds.fling_scroll_group,
                    new int[] {ViewIds.fling_scroll_value0, ViewIds.fling_scroll_value1}, new Object[] {0, 1}, 1, 0) {
                void store(FontSettings s, Context c, Object v) { s.setFlingScroll((Integer) v); }
                // Read back through the static getter that takes the context, not through the
                // instance that was written.
                Object stored(FontSettings s, Context c) { return FontSettings.getFlingScroll(c); }
            }},
            {new Slider(TapMenuActivity.class, ViewIds.sliderCheckBox, false) {
                void store(FontSettings s, Context c, Object v) { s.setOpenMenuByTap((Boolean) v); }
                Object stored(FontSettings s, Context c) { return s.getOpenMenuByTap(); }
            }},
            {new Slider(VolumeKeyActivity.class, ViewIds.setting_slider, true) {
                void store(FontSettings s, Context c, Object v) { s.setVolumeKey((Boolean) v); }
                Object stored(FontSettings s, Context c) { return FontSettings.isVolumeKeyEnabled(c); }
            }},
            {new Slider(SubVibration.class, ViewIds.sliderCheckBox, false) {
                void store(FontSettings s, Context c, Object v) { s.setVibration((Boolean) v); }
                Object stored(FontSettings s, Context c) { return s.getVibration(); }
            }},
            {new Radios(CoverSizeSettings.class, ViewIds.coverSizeRadioGroup,
                    new int[] {ViewIds.coverSizeSmall, ViewIds.coverSizeMedium, ViewIds.coverSizeLarge},
                    new Object[] {0, 1, 2}, 2, 1) {
                void store(FontSettings s, Context c, Object v) { s.setCoverSize((Integer) v); }
                Object stored(FontSettings s, Context c) { return s.getCoverSize(); }
            }},
            {new Choice(WallpaperSetting.class, ViewIds.wallpaperSpinner, 2, 1) {
                void store(FontSettings s, Context c, Object v) {
                    // The index goes to the "desk_wallpaper" preferences in mode 0; commit()
                    // writes it synchronously, so the screen reads it when it starts.
                    c.getSharedPreferences("desk_wallpaper", 0).edit().putInt("wallpaper_index", (Integer) v).commit();
                }
                Object stored(FontSettings s, Context c) {
                    // The default of -1 makes a missing value fail the comparison instead of
                    // matching a position.
                    return c.getSharedPreferences("desk_wallpaper", 0).getInt("wallpaper_index", -1);
                }
            }},
        });
    }

    private final Screen screen;

    public BookSettingScreensTest(Screen screen) {
        this.screen = screen;
    }

    /** The screen as Android starts it from an explicit intent, found through the manifest and drawn. */
    private static <T extends Activity> T start(Class<T> type) {
        // Built from an explicit intent by class name and started through BookOpening, which
        // returns the started activity.
        return BookOpening.start(type, new Intent().setClassName(RuntimeEnvironment.getApplication(), type.getName())).get();
    }

    @Test
    public void showsStoredValueAndStoresNewChoice() {
        Context context = RuntimeEnvironment.getApplication();
        // The value is seeded before the screen starts, so its first display must come from
        // storage.
        screen.store(new FontSettings(context), context, screen.seeded);

        Activity activity = start(screen.activity);
        ListView list = (ListView) activity.findViewById(ViewIds.setting_list);
        // A fresh first row, made with no view to reuse, holds the screen's setting widgets; both
        // reading and choosing act on this row.
        View body = list.getAdapter().getView(0, null, list);
        assertEquals(screen.seeded, screen.shown(activity, body));

        screen.choose(activity, body, screen.chosen);
        // A new FontSettings reads the value back through storage, not through any state held by
        // the seeding instance.
        assertEquals(screen.chosen, screen.stored(new FontSettings(context), context));
    }
}
