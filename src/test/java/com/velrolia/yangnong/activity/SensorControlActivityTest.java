/*
 * Drives SensorControlActivity under Robolectric against the two simulated sensors the search
 * finds. Searching, filtering and selecting a sensor fill the five default analysis values.
 * Starting a measurement first checks those inputs, then shows the readings and disables the list
 * until stop. The values saved at start come back on the next selection. A second test covers the
 * rename dialog's checks and a rename that fails on a sensor out of reach. The default locale is
 * restored after each test because the first test switches it.
 */
package com.velrolia.yangnong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrolia.yangnong.R;
import com.velrolia.yangnong.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Issue 8, jobs 1 and 2: the sensor screen against the simulated sensors of the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SensorControlActivityTest {
    private SensorControlActivity activity;
    private ListView list;
    /**
     * Captured when the test instance is built, before any test changes the default, so
     * restoreLocale can put it back.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its views exist for the
        // lookups below.
        activity = Robolectric.buildActivity(SensorControlActivity.class).setup().get();
        list = activity.findViewById(R.id.lv_sensor);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the tasks the click posted to the main looper, so their UI changes are visible to
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void setText(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void measuresTheSelectedSensorAndStops() {
        // a locale with a decimal comma: the readings are still shown
        Locale.setDefault(Locale.GERMANY);
        // The search finds both simulated sensors.
        click(R.id.btn_search_sensor);
        assertEquals(2, list.getCount());
        // The filter text keeps only the entry whose name contains "B02".
        setText(R.id.et_search_text, "B02");
        click(R.id.btn_search_condition);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("AIC-B02[C8:FD:19:10:00:02]", list.getItemAtPosition(0));
        EditText a = activity.findViewById(R.id.txt_default_A);
        // With no saved values yet, A shows its default in red. It turns black once a start has
        // saved the values (see below).
        assertEquals("50.1", a.getText().toString());
        assertEquals(Color.RED, a.getCurrentTextColor());
        assertEquals("0.0", text(R.id.txt_default_T));

        // 1.5 is outside the emissivity range the message names (0.7 to 1.0), so the start is
        // refused.
        setText(R.id.txt_default_E, "1.5");
        click(R.id.btn_start_measurement);
        assertEquals("无效数值，发射率范围为0.7~1.0", ShadowToast.getTextOfLatestToast());
        // A value that is not a number fails the parse of all five values, which gives a different
        // message than the range check.
        setText(R.id.txt_default_E, "x");
        click(R.id.btn_start_measurement);
        assertEquals("五个分析初始值不正确，请正确填写五个浮点数", ShadowToast.getTextOfLatestToast());

        setText(R.id.txt_default_A, "60");
        setText(R.id.txt_default_E, "0.8");
        click(R.id.btn_start_measurement);
        // Readings arrive from background work, so the test polls until the power and
        // effective-value fields are filled.
        Screens.waitUntil(() -> !text(R.id.txt_power).isEmpty() && !text(R.id.txt_effective_value).isEmpty());
        // While a measurement runs, the list is disabled so the sensor can't be changed.
        assertFalse(list.isEnabled());
        assertEquals(Color.BLACK, a.getCurrentTextColor());
        assertEquals("m/^s", text(R.id.txt_effective_value_unit));
        for (int id : new int[]{R.id.txt_high_value, R.id.txt_highhigh_value, R.id.txt_slope, R.id.txt_kurtosis,
                R.id.txt_wavefactor, R.id.txt_peakfactor, R.id.txt_pulsefactor, R.id.txt_clearancefactor, R.id.txt_kurtosisfactor}) {
            assertFalse(text(id).isEmpty());
        }
        // 80 degrees give 0.8 V; with emissivity 0.8 the default curve (10 mV per degree) reads 100
        assertEquals("100.0", text(R.id.txt_temperature));
        assertEquals("3.5", text(R.id.txt_power));

        click(R.id.btn_stop_measurement);
        // Stopping is also asynchronous; the list is enabled again only when the stop is done.
        Screens.waitUntil(list::isEnabled);
        // the start saved the values to the sensor's file, which the next selection reads
        setText(R.id.txt_default_A, "1");
        list.performItemClick(null, 0, 0);
        assertEquals("60.0", a.getText().toString());
        assertEquals(Color.BLACK, a.getCurrentTextColor());
    }

    /**
     * Opens the rename dialog, types the name into its edit field and presses OK, then runs posted
     * tasks so a rejection toast is already showing.
     */
    private void rename(String name) {
        click(R.id.btn_set_name);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renamesTheSelectedSensor() {
        click(R.id.btn_search_sensor);
        list.performItemClick(null, 0, 0);
        // A 4-character name with parentheses is accepted; the success toast arrives
        // asynchronously, so it is awaited.
        rename("泵(A)");
        Screens.waitUntil(() -> "设置名称成功".equals(ShadowToast.getTextOfLatestToast()));
        // Empty and overlong names are refused before anything is sent, so their toasts are
        // checked without waiting.
        rename("");
        assertEquals("传感器名字不能为空", ShadowToast.getTextOfLatestToast());
        // 16 Latin letters is one over the 15 the message allows.
        rename("ABCDEFGHIJKLMNOP");
        assertEquals("传感器名字太长，9个汉字或15个英文字母", ShadowToast.getTextOfLatestToast());

        // a listed sensor that is out of reach: the rename fails and the waiting dialog closes
        ((ArrayAdapter<String>) list.getAdapter()).add("AIC-C03[C8:FD:19:10:00:09]");
        // Position 2 is the entry just added after the two sensors the search found.
        list.performItemClick(null, 2, 0);
        rename("泵(A)");
        Screens.waitUntil(() -> "设置名称失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
