/*
 * Robolectric tests of three option dialogs shown on a bare Activity. They check that the listener
 * is called exactly once with the expected event, and that the bottom and slider dialogs close
 * afterward. Each test records listener calls as strings in the events list. JUnit makes a new
 * test object per method, so the list starts empty each time. The bottom-dialog tests idle the
 * main looper so anything the click posted has run before the assertions.
 */
package com.velrolia.popupwindowlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs with the plain platform Application instead of any application class a manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OptionDialogsTest {
    private Activity activity;
    /**
     * Listener calls in order, as strings such as "item 1" or "cancel". Assertions compare the
     * whole list, so an extra or repeated call fails the test.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // setup moves the activity through create, start and resume, so dialogs can attach to its
        // window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Shows a three-option bottom dialog titled "title" whose listener logs every callback into
     * events.
     */
    private OptionBottomDialog showBottomDialog() {
        OptionBottomDialog dialog = new OptionBottomDialog(activity, Arrays.asList("a", "b", "c"));
        dialog.setTitle("title");
        dialog.setItemClickListener(new OptionBottomDialog.OnItemClickListener() {
            @Override
            public void onCancel() {
                events.add("cancel");
            }

            @Override
            public void onItemClick(int position, long id) {
                events.add("item " + position);
            }
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void bottomDialogReportsTheClickedOptionOnceAndDismisses() {
        OptionBottomDialog dialog = showBottomDialog();
        ListView list = dialog.getContentView().findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("title", ((TextView) dialog.getContentView().findViewById(R.id.title_text)).getText().toString());
        // Clicks the second row, position 1.
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one entry is expected: a cancel fired alongside the item click would fail here.
        assertEquals(Arrays.asList("item 1"), events);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bottomDialogTapOutsideCancelsOnce() {
        OptionBottomDialog dialog = showBottomDialog();
        // The test treats a click on touch_view as a tap outside the options, after which only
        // onCancel may fire.
        dialog.getContentView().findViewById(R.id.touch_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("cancel"), events);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void centerDialogListClickReachesTheListener() {
        OptionCenterDialog dialog = new OptionCenterDialog();
        dialog.show(activity, new ArrayList<>(Arrays.asList("x", "y")));
        // The listener is set after show, so this checks that the shown list reaches a listener
        // set later. With no looper idle, the click must reach it synchronously.
        dialog.setItemClickListener((parent, view, position, id) -> events.add("item " + position));
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        ListView list = shown.findViewById(R.id.dialog_lv);
        // Adapter items keep the order of the list passed to show.
        assertEquals("y", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        assertEquals(Arrays.asList("item 1"), events);
    }

    @Test
    public void sliderDialogShowsAndConfirmsTheOffsetValue() {
        OptionSliderDialog dialog = new OptionSliderDialog(activity);
        dialog.setMin(10);
        dialog.setMax(50);
        // 25 lies within 10 to 50. The text must show 25 itself, and confirming must report 25.
        dialog.setValue(25);
        dialog.setProgressConfirmedListener(value -> events.add("value " + value));
        dialog.show();
        assertEquals("25", ((TextView) dialog.getContentView().findViewById(R.id.value_text)).getText().toString());
        // A click on bottom_text acts as the confirmation: it reports the value and closes the
        // dialog.
        dialog.getContentView().findViewById(R.id.bottom_text).performClick();
        assertEquals(Arrays.asList("value 25"), events);
        assertFalse(dialog.isShowing());
    }
}
