/*
 * The launcher screen: it loads the saved DVR list into a RecyclerView that can be filtered by
 * text and reordered by dragging. The Connect button sends the selected DVR to DisplayActivity and
 * waits for a result. One drag gesture is tracked through dragFrom and dragTo across onMove calls
 * and committed once in clearView. moveDvrItem turns that visible move into a new order in the
 * full list and saves it. When the viewer returns, the list is reloaded from the store or replaced
 * by the returned "dvrList", then shown again.
 */
package kr.co.calmerel.aViewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dam.cctvguard.viewer.R;
import com.google.protobuf.InvalidProtocolBufferException;

import common.DvrStore;
import common.ProtoBufDVRInfo;

import java.util.ArrayList;
import java.util.List;

import viewer.AboutActivity;

/**
 * The launcher: the saved DVRs, a filter box, drag to reorder, and Connect for the selected row.
 * The viewer's "dvrList" result is saved and shown.
 */
public class ConnectionList extends Activity {
    /**
     * Request code that lets onActivityResult pick out the viewer's reply.
     */
    private static final int REQUEST_DISPLAY = 1;
    private DvrStore dvrStore;
    private DvrListAdapter adapter;
    /**
     * -1 means no drag is in progress; dragFrom holds the position where the current gesture
     * started.
     */
    private int dragFrom = -1;
    private int dragTo = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_list);

        dvrStore = new DvrStore(this);
        dvrStore.load();
        // The adapter gets a built snapshot, so later edits to the builder show only after
        // setDvrList.
        adapter = new DvrListAdapter(this, dvrStore.dvrList.build());
        // rows keep their holders across notifyDataSetChanged, so a selection is not recycled away;
        // each id is the DVR entry's, so it moves with the entry when a row is dragged
        adapter.setHasStableIds(true);
        RecyclerView list = findViewById(R.id.list_dvr);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // Connect is enabled only when a change is announced through notifyDataSetChanged and a
        // row is selected at that point.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                findViewById(R.id.btn_connect).setEnabled(adapter.getSelectedPosition() >= 0);
            }
        });
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
                // Only the first onMove of a gesture records the start; later steps update dragTo
                // only.
                if (dragFrom < 0) {
                    dragFrom = from.getAdapterPosition();
                }
                dragTo = to.getAdapterPosition();
                // Each step swaps neighbouring rows in the adapter, so after the gesture the
                // dragged row sits at dragTo.
                return adapter.swapItems(from.getAdapterPosition(), dragTo);
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // Commits only once the gesture ends, and only when the row actually changed
                // position.
                if (dragFrom >= 0 && dragFrom != dragTo) {
                    adapter.onItemMoved(dragFrom, dragTo);
                }
                // Resetting both values lets the next gesture record a fresh start.
                dragFrom = -1;
                dragTo = -1;
            }
        }).attachToRecyclerView(list);

        ((EditText) findViewById(R.id.edit_filter)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The selection is cleared before filtering because visible positions change with
                // the filter.
                adapter.setSelectedPosition(-1);
                adapter.filter(s.toString());
            }
        });
        // Starts disabled because nothing is selected yet.
        findViewById(R.id.btn_connect).setEnabled(false);
        findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect();
            }
        });
        findViewById(R.id.btn_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConnectionList.this, AboutActivity.class));
            }
        });
        findViewById(R.id.btn_alarms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConnectionList.this, AlarmListActivity.class));
            }
        });
    }

    private void connect() {
        int position = adapter.getSelectedPosition();
        if (position < 0) {
            return;
        }
        // The position is in the filtered list, so the entry comes from the adapter and not from
        // the store.
        ProtoBufDVRInfo.DVRInfo dvrInfo = adapter.getItem(position);
        Intent intent = new Intent(this, DisplayActivity.class);
        intent.putExtra("dvrInfo", dvrInfo.toByteArray());
        // The index in the full saved list; List.indexOf gives -1 if no equal entry is found.
        intent.putExtra("selectedItemIndex", dvrStore.dvrList.getDvrinfoList().indexOf(dvrInfo));
        startActivityForResult(intent, REQUEST_DISPLAY);
    }

    /**
     * Saves the order after a row was dragged from one visible position to another: the dragged DVR
     * goes before the visible row now below it (dragged up) or after the one now above it (dragged
     * down), so rows hidden by the filter keep their places.
     */
    public void moveDvrItem(int from, int to) {
        // Copied because the builder's repeated field list cannot be changed in place.
        List<ProtoBufDVRInfo.DVRInfo> dvrs = new ArrayList<>(dvrStore.dvrList.getDvrinfoList());
        // After the adapter's swaps, the dragged entry is the one now visible at to.
        ProtoBufDVRInfo.DVRInfo moved = adapter.getItem(to);
        dvrs.remove(moved);
        // Example: visible A,B,C,D with D dragged from 3 to 1 shows A,D,B,C, so D goes before B
        // (item 2); A dragged from 0 to 2 shows B,C,A,D, so A goes after C (item 1). Indexes are
        // taken after the remove.
        dvrs.add(from > to ? dvrs.indexOf(adapter.getItem(to + 1)) : dvrs.indexOf(adapter.getItem(to - 1)) + 1, moved);
        dvrStore.dvrList.clearDvrinfo().addAllDvrinfo(dvrs);
        // The new order is saved before the adapter is refreshed, so the file and the screen
        // match.
        dvrStore.save();
        adapter.setDvrList(dvrStore.dvrList.build());
        // Reapplies the current filter, because setDvrList supplies the unfiltered list.
        adapter.filter(((EditText) findViewById(R.id.edit_filter)).getText().toString());
    }

    public void onDvrItemReleased() {
        findViewById(R.id.btn_connect).setEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_DISPLAY) {
            return;
        }
        // With no usable result, the store is reread from the file so the list shows whatever the
        // viewer saved.
        if (resultCode != RESULT_OK || data == null || data.getByteArrayExtra("dvrList") == null) {
            // the viewer may have saved the store itself (push settings): show what it saved
            dvrStore.load();
        } else {
            try {
                // Replaces the builder with the viewer's list, which the next line writes back to
                // the file.
                dvrStore.dvrList = ProtoBufDVRInfo.DVRListInfo.parseFrom(data.getByteArrayExtra("dvrList")).toBuilder();
            } catch (InvalidProtocolBufferException e) {
                Log.e("ConnectionList", "bad dvrList result", e);
                // On a parse error the current list and adapter are left as they were.
                return;
            }
            dvrStore.save();
        }
        adapter.setDvrList(dvrStore.dvrList.build());
        // Triggers the observer, so Connect is enabled or disabled to match the selection.
        adapter.notifyDataSetChanged();
    }
}
