/*
 * Backs a RecyclerView of DVR entries. It keeps a full copy of the list from a DVRListInfo and a
 * shown list that filtering by name rebuilds from that copy. One selected position is kept for the
 * whole adapter: a tap on a row stores it and redraws every row so only that row is checked, while
 * recycling, detaching or a drag move resets it to -1. Drag moves come through ItemMoveListener:
 * swapItems exchanges two shown rows and onItemMoved hands the move to the hosting ConnectionList,
 * so the constructor's context must be a ConnectionList.
 */
package kr.co.calmerel.aViewer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dam.cctvguard.viewer.R;

import common.ProtoBufDVRInfo;

import java.util.ArrayList;
import java.util.Locale;

import viewer.ItemMoveListener;

public class DvrListAdapter extends RecyclerView.Adapter<DvrListAdapter.DvrViewHolder> implements ItemMoveListener {
    /**
     * The rows on screen; every position, count and id is read from this list, not from
     * filteredList.
     */
    private ArrayList<ProtoBufDVRInfo.DVRInfo> dvrList = null;
    private Context context = null;
    /**
     * Despite its name, this is the unfiltered copy of the last list given; filter() always starts
     * from it, and swapItems does not reorder it.
     */
    private ArrayList<ProtoBufDVRInfo.DVRInfo> filteredList;
    /**
     * -1 means no row is selected.
     */
    int selectedPosition = -1;

    public DvrListAdapter(Context context, ProtoBufDVRInfo.DVRListInfo dvrListInfo) {
        this.context = context;

        dvrList = new ArrayList<>();
        dvrList.addAll(dvrListInfo.getDvrinfoList());
        filteredList = new ArrayList<>();
        filteredList.addAll(dvrList);
    }

    public ProtoBufDVRInfo.DVRInfo getItem(int i) {
        return this.dvrList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id follows object identity, so an element keeps its id across filtering and swaps;
        // two distinct objects can still share a hash value.
        return System.identityHashCode(this.dvrList.get(i));
    }

    @Override
    public int getItemCount() {
        return this.dvrList.size();
    }

    @Override
    public void onViewRecycled(@NonNull DvrViewHolder holder) {
        // Any recycled row clears the selection, even one that was not the selected row, and tells
        // the ConnectionList that no item is held.
        holder.nameView.setBackgroundColor(Color.TRANSPARENT);
        holder.nameView.setChecked(false);
        selectedPosition = -1;
        ((ConnectionList) this.context).onDvrItemReleased();
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        ((ConnectionList) this.context).moveDvrItem(fromPosition, toPosition);
        // The selection is cleared because after a move the stored position no longer points at
        // the same element.
        selectedPosition = -1;
    }

    /**
     * Both lists are replaced, but no change is notified to the RecyclerView here.
     */
    public void setDvrList(ProtoBufDVRInfo.DVRListInfo dvrListInfo) {
        this.dvrList.clear();
        this.dvrList.addAll(dvrListInfo.getDvrinfoList());
        this.filteredList.clear();
        this.filteredList.addAll(dvrListInfo.getDvrinfoList());
    }

    public void filter(String charText) {
        // Matching is a case-insensitive substring test in the default locale: text "cam" keeps
        // "Front CAM" and drops "Door". Empty text restores the full copy, and null text throws.
        charText = charText.toLowerCase(Locale.getDefault());
        this.dvrList.clear();
        if (charText.length() == 0) {
            this.dvrList.addAll(filteredList);
        }else{
            for (ProtoBufDVRInfo.DVRInfo elem : filteredList) {
                if (elem.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    this.dvrList.add(elem);
                }
            }
        }

        (new Handler()).post(new Runnable() {
            public void run() {
                // The refresh is posted to the Looper of the calling thread, so filter() needs a
                // thread with a Looper, and the rows redraw after the current message finishes.
                DvrListAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public DvrListAdapter.DvrViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item, parent, false);
        return new DvrListAdapter.DvrViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final DvrListAdapter.DvrViewHolder holder, final int position) {
        ProtoBufDVRInfo.DVRInfo dvrInfo = this.dvrList.get(position);
        holder.nameView.setText(dvrInfo.getName());

        // Only the row at selectedPosition is checked and every other bound row is unchecked, so a
        // reused holder never keeps an old check.
        holder.nameView.setChecked(this.selectedPosition == position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            // position is the value captured at bind time. Tapping the already selected row does
            // nothing; any other row becomes the only selected one, and all rows are rebound.
            if (DvrListAdapter.this.selectedPosition != position) {
                DvrListAdapter.this.selectedPosition = position;
                DvrListAdapter.this.notifyDataSetChanged();
            }
            }
        });
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull DvrViewHolder holder) {
        // A detached row is left gray and unchecked, and the selection is dropped.
        holder.nameView.setBackgroundColor(Color.GRAY);
        holder.nameView.setChecked(false);
        selectedPosition = -1;
    }

    @Override
    public boolean swapItems(int first, int second) {
        ProtoBufDVRInfo.DVRInfo firstItem = this.dvrList.get(first);
        this.dvrList.set(first, this.dvrList.get(second));
        this.dvrList.set(second, firstItem);
        // Only the shown list is swapped. For example, first 0 and second 2 exchange rows 0 and 2,
        // and the RecyclerView animates the move.
        this.notifyItemMoved(first, second);
        return true;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public static class DvrViewHolder extends RecyclerView.ViewHolder {

        public CheckedTextView nameView;

        public DvrViewHolder(View itemView) {
            super(itemView);

            this.nameView = itemView.findViewById(R.id.name);

        }
    }
}
