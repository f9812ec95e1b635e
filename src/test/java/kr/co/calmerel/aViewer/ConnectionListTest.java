/*
 * Robolectric tests for the DVR list screen: filtering, selecting, connecting, drag reordering and
 * saving results returned by the viewer. Four entries are stored before each test, so the list
 * starts as Garage, Gate West, Shop floor, Office. Helpers idle the main looper and lay the
 * RecyclerView out at 320 by 400 before rows are read, and stored() reloads the store so checks
 * compare what the screen shows with what was saved.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dam.cctvguard.viewer.R;

import common.DvrStore;
import common.ProtoBufDVRInfo;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import viewer.AboutActivity;

@RunWith(RobolectricTestRunner.class)
public class ConnectionListTest {
    private ConnectionList activity;
    private RecyclerView list;
    private DvrListAdapter adapter;

    @Before
    public void launch() {
        DvrStore store = new DvrStore(RuntimeEnvironment.getApplication());
        // The names are chosen so a filter on the letter o matches only Shop floor and Office.
        for (String name : new String[]{"Garage", "Gate West", "Shop floor", "Office"}) {
            store.dvrList.addDvrinfo(ProtoBufDVRInfo.DVRInfo.newBuilder().setName(name).setId("admin"));
        }
        store.save();
        activity = Robolectric.setupActivity(ConnectionList.class);
        list = activity.findViewById(R.id.list_dvr);
        adapter = (DvrListAdapter) list.getAdapter();
    }

    private String[] stored() {
        DvrStore store = new DvrStore(activity);
        store.load();
        return store.dvrList.getDvrinfoList().stream().map(ProtoBufDVRInfo.DVRInfo::getName).toArray(String[]::new);
    }

    private void layout() {
        shadowOf(Looper.getMainLooper()).idle();
        // findViewByPosition returns rows only after measure and layout, so every read of rows
        // goes through this.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
    }

    private void filter(String text) {
        ((EditText) activity.findViewById(R.id.edit_filter)).setText(text);
        layout();
    }

    private CheckedTextView row(int position) {
        return (CheckedTextView) list.getLayoutManager().findViewByPosition(position);
    }

    private void tap(int position) {
        row(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String[] shown() {
        // Reads positions 0 to itemCount-1, that is the filtered list in display order.
        return IntStream.range(0, adapter.getItemCount()).mapToObj(i -> row(i).getText().toString()).toArray(String[]::new);
    }

    /** A drag as ItemTouchHelper makes it: one swap per row passed, then the release. */
    private void drag(int from, int to) {
        String dragged = adapter.getItem(from).getName();
        // Steps one row at a time toward to; signum makes the same loop work both ways, so 3 to 0
        // swaps (3,2), (2,1), (1,0).
        for (int i = from; i != to; i += Integer.signum(to - from)) {
            adapter.swapItems(i, i + Integer.signum(to - from));
            layout();
            // After each swap the dragged name must sit in the row it moved into.
            assertEquals(dragged, row(i + Integer.signum(to - from)).getText().toString());
        }
        // The release reports the whole move once; the store checks after each drag show the new
        // order is saved by then.
        adapter.onItemMoved(from, to);
        layout();
    }

    @Test
    public void filterSelectAndConnect() {
        filter("O");
        // A capital O still matches the lower-case names, so filtering ignores case.
        assertArrayEquals(new String[]{"Shop floor", "Office"}, shown());
        // Filtering leaves nothing selected, so connecting is disabled.
        assertFalse(activity.findViewById(R.id.btn_connect).isEnabled());
        tap(1);
        assertTrue(activity.findViewById(R.id.btn_connect).isEnabled());
        activity.findViewById(R.id.btn_connect).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DisplayActivity.class.getName(), intent.getComponent().getClassName());
        // Row 1 of the filtered list is Office, and the intent carries its index in the full list,
        // 3.
        assertEquals(3, intent.getIntExtra("selectedItemIndex", -1));
        assertEquals("Office", nameOf(intent));
    }

    @Test
    public void changingTheFilterClearsTheSelection() {
        filter("o");
        tap(1);
        filter("");
        assertFalse(activity.findViewById(R.id.btn_connect).isEnabled());
        // All four rows are unchecked once the filter is cleared.
        assertFalse(IntStream.range(0, 4).anyMatch(i -> row(i).isChecked()));
    }

    private static String nameOf(Intent intent) {
        try {
            return ProtoBufDVRInfo.DVRInfo.parseFrom(intent.getByteArrayExtra("dvrInfo")).getName();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void dragReordersTheListAndTheStore() {
        layout();
        drag(3, 0);
        assertArrayEquals(new String[]{"Office", "Garage", "Gate West", "Shop floor"}, shown());
        // With no filter the saved order equals the shown order.
        assertArrayEquals(shown(), stored());
        drag(0, 2);
        assertArrayEquals(new String[]{"Garage", "Gate West", "Office", "Shop floor"}, shown());
        assertArrayEquals(shown(), stored());
        // with a filter the dragged DVR lands among the visible ones, the others keep their places
        filter("o");
        drag(0, 1);
        assertArrayEquals(new String[]{"Shop floor", "Office"}, shown());
        // Office and Shop floor trade store slots 2 and 3, while Garage and Gate West stay at 0
        // and 1.
        assertArrayEquals(new String[]{"Garage", "Gate West", "Shop floor", "Office"}, stored());
    }

    /** Connects to a row, lets the viewer do its part, and hands its result back to the launcher. */
    private ProtoBufDVRInfo.DVRInfo.Builder returnFromViewer(int position, Consumer<DisplayActivity> inViewer) {
        layout();
        tap(position);
        activity.findViewById(R.id.btn_connect).performClick();
        Intent connect = shadowOf(activity).getNextStartedActivityForResult().intent;
        DisplayActivity viewer = Robolectric.buildActivity(DisplayActivity.class, connect).setup().get();
        inViewer.accept(viewer);
        // The viewer's result code and intent are passed to the launcher by hand, as
        // onActivityResult would receive them.
        shadowOf(activity).receiveResult(connect, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        // Moving row 2 to row 3 leaves positions 0 and 1 in place, so the entry read below is
        // still the connected one after the drag's save.
        drag(2, 3);
        DvrStore store = new DvrStore(activity);
        store.load();
        // Read from a fresh load of the store, at the position that was connected.
        return store.dvrList.getDvrinfoBuilder(position);
    }

    @Test
    public void viewerResultIsSavedAndAboutOpens() {
        // Relay names saved in the viewer come back in the stored entry.
        assertEquals(Arrays.asList("Gate", "Light"), returnFromViewer(1, viewer -> viewer.saveRelayNames(Arrays.asList("Gate", "Light"))).getRelayNameList());
        activity.findViewById(R.id.btn_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushSettingsSavedByTheViewerSurviveADrag() {
        // The push setting made in the viewer is still stored after the drag.
        assertTrue(returnFromViewer(0, viewer -> viewer.setPushMsg(true, 0x1)).getPushmsg().getPushEnable());
    }
}
