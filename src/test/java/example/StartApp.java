/*
 * Walks the app's launch path under Robolectric and prints what the screens show instead of
 * asserting. It starts a local 4-channel DVR server, saves one DVR entry, opens the list screen,
 * selects and connects to that entry, then builds the viewer from the intent the list started.
 * Once the time text appears it prints the title, grid size and time, and ends by pressing back
 * and stopping the server.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dam.cctvguard.viewer.R;

import common.DvrStore;

import dvr.DvrServer;

import kr.co.calmerel.aViewer.ConnectionList;
import kr.co.calmerel.aViewer.DisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.DvrFixture;

/**
 * Starts the app as its host would, against the DVR stand-in, and prints what the screens show.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        DvrServer dvr = DvrFixture.start(4);
        DvrStore store = new DvrStore(RuntimeEnvironment.getApplication());
        store.dvrList.addDvrinfo(DvrFixture.dvr(dvr, "admin", "1234", false));
        // The entry is saved before the list activity is created so the launcher finds it when it
        // starts.
        store.save();

        ConnectionList launcher = Robolectric.setupActivity(ConnectionList.class);
        RecyclerView list = launcher.findViewById(R.id.list_dvr);
        System.out.println("DVR list: " + ((TextView) list.getChildAt(0)).getText());
        list.getChildAt(0).performClick();
        // Idling the main looper runs the work posted by the click, so the connect button reacts
        // to the selection.
        shadowOf(Looper.getMainLooper()).idle();
        launcher.findViewById(R.id.btn_connect).performClick();
        // Robolectric records the started activity without launching it, so its intent is used to
        // build the viewer by hand.
        Intent connect = shadowOf(launcher).getNextStartedActivityForResult().intent;

        DisplayActivity viewer = Robolectric.buildActivity(DisplayActivity.class, connect).setup().get();
        TextView time = viewer.findViewById(R.id.text_time);
        // Reading the screen before the time text appears would print an empty time.
        DvrFixture.until(() -> time.getText().length() > 0);
        TableLayout grid = viewer.findViewById(R.id.tableLayout);
        System.out.println("Viewer title: " + ((TextView) viewer.findViewById(R.id.display_title_port)).getText());
        System.out.println("Grid: " + grid.getChildCount() + " x " + ((TableRow) grid.getChildAt(0)).getChildCount());
        System.out.println("Time: " + time.getText());
        viewer.onBackPressed();
        // The server is stopped only after the viewer has been backed out of.
        dvr.stop();
    }
}
