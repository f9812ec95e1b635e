package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dam.cctvguard.viewer.R;

import common.DvrStore;
import common.ProtoBufDVRInfo;

import java.time.Duration;
import java.util.Arrays;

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

    @Before
    public void launch() {
        DvrStore store = new DvrStore(RuntimeEnvironment.getApplication());
        for (String name : new String[]{"Front Camera", "Shop", "Back camera"}) {
            store.dvrList.addDvrinfo(ProtoBufDVRInfo.DVRInfo.newBuilder().setName(name).setId("admin"));
        }
        store.save();
        activity = Robolectric.setupActivity(ConnectionList.class);
        list = activity.findViewById(R.id.list_dvr);
    }

    private String[] stored() {
        DvrStore store = new DvrStore(activity);
        store.load();
        return store.dvrList.getDvrinfoList().stream().map(ProtoBufDVRInfo.DVRInfo::getName).toArray(String[]::new);
    }

    private void filter(String text) {
        ((EditText) activity.findViewById(R.id.edit_filter)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
    }

    @Test
    public void filterSelectAndConnect() {
        filter("CAM");
        assertEquals(2, list.getAdapter().getItemCount());
        filter("");
        assertEquals(3, list.getAdapter().getItemCount());
        filter("back");
        assertFalse(activity.findViewById(R.id.btn_connect).isEnabled());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.btn_connect).isEnabled());
        activity.findViewById(R.id.btn_connect).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DisplayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("selectedItemIndex", -1));
        assertEquals("Back camera", nameOf(intent));
    }

    private static String nameOf(Intent intent) {
        try {
            return ProtoBufDVRInfo.DVRInfo.parseFrom(intent.getByteArrayExtra("dvrInfo")).getName();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void dragReordersAndSaves() {
        filter("");
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        int height = first.getHeight();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, height / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700 + i * 20, MotionEvent.ACTION_MOVE, 10, height / 2f + i * height * 0.15f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, height * 2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertArrayEquals(new String[]{"Shop", "Front Camera", "Back camera"}, stored());
    }

    @Test
    public void viewerResultIsSavedAndAboutOpens() {
        filter("");
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_connect).performClick();
        Intent connect = shadowOf(activity).getNextStartedActivityForResult().intent;
        DisplayActivity viewer = Robolectric.buildActivity(DisplayActivity.class, connect).setup().get();
        viewer.saveRelayNames(Arrays.asList("Gate", "Light"));
        shadowOf(activity).receiveResult(connect, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        DvrStore store = new DvrStore(activity);
        store.load();
        assertEquals(Arrays.asList("Gate", "Light"), store.dvrList.getDvrinfo(1).getRelayNameList());
        activity.findViewById(R.id.btn_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
