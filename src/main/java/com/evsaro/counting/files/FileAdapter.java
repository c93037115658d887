/*
 * Backs a RecyclerView file grid with a SortedList whose callback tells this adapter about every
 * insert, move and removal, so calling addItems and removeItem is enough to keep the rows current.
 * Rows are bound from the sorted list and tinted light gray when their position is in the
 * selection. Clicks and long clicks go to itemListener with the row's adapter position. Both
 * listeners are called without a null check, so they must be set before rows can be tapped or the
 * selection can change. The grid layout manager is installed on attach, using spanCount as it is
 * at that moment.
 */
package com.evsaro.counting.files;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.util.SortedList;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The files of a folder, folders first and then by name, in a grid of spanCount columns. Each row
 * is the TextView of itemLayoutId. The selection is kept by adapter position, and every change to
 * it is told to the refresh listener.
 */
public final class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {
    public SelectionListener itemListener;
    public RefreshListener refreshListener;
    public int itemLayoutId;
    /**
     * Read only in onAttachedToRecyclerView, so it must be set before the adapter is attached;
     * later changes don't reach the layout manager.
     */
    public int spanCount = 1;
    /**
     * Keyed by adapter position, with true for each selected row. Unselected positions are absent
     * rather than stored as false, so size() is the number of selected rows.
     */
    public final SparseBooleanArray selection = new SparseBooleanArray();
    public final SortedList<File> items;
    private final Context context;

    public FileAdapter(Context context) {
        this.context = context;
        items = new SortedList<>(File.class, new SortedListAdapterCallback<File>(this) {
            @Override
            public int compare(File a, File b) {
                // Folders sort before files, and within each group names compare
                // case-insensitively, so "A.txt" comes before "b.txt".
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }

            @Override
            public boolean areContentsTheSame(File oldItem, File newItem) {
                // File equality compares path names, so SortedList treats two entries as the same
                // item, and as unchanged, only when they name the same path; adding a path already
                // present replaces it instead of duplicating it.
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(File a, File b) {
                return a.equals(b);
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(itemLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        File file = items.get(position);
        // A folder ends with a separator, so it stands apart from the files.
        holder.name.setText(file.isDirectory() ? file.getName() + File.separator : file.getName());
        // A position missing from selection reads as false and gives a transparent background.
        holder.itemView.setBackgroundColor(selection.get(position) ? Color.LTGRAY : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public File getItem(int position) {
        return items.get(position);
    }

    public void addItems(File[] files) {
        items.addAll(files);
    }

    public void addItems(Collection<File> files) {
        items.addAll(files);
    }

    public void removeItem(File file) {
        items.remove(file);
    }

    /**
     * Shows the rows again, e.g. after the files changed on disk.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public boolean hasSelection() {
        return selection.size() > 0;
    }

    /**
     * A position is removed rather than set to false, so hasSelection and getSelectedPositions
     * count only selected rows. Only this row is redrawn before the listener hears of the change.
     */
    public void toggleSelection(int position) {
        if (selection.get(position)) {
            selection.delete(position);
        } else {
            selection.put(position, true);
        }
        notifyItemChanged(position);
        refreshListener.refreshUi();
    }

    public void clearSelection() {
        selection.clear();
        // Any row may have been tinted, so every row is redrawn rather than each former position.
        notifyDataSetChanged();
        refreshListener.refreshUi();
    }

    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> positions = new ArrayList<>();
        // SparseBooleanArray keeps its keys in ascending order, so the positions come out sorted:
        // selecting 5 and then 2 gives [2, 5].
        for (int i = 0; i < selection.size(); i++) {
            positions.add(selection.keyAt(i));
        }
        return positions;
    }

    public ArrayList<File> getSelectedFiles() {
        ArrayList<File> files = new ArrayList<>();
        for (int position : getSelectedPositions()) {
            // Each position is looked up in the list as it is now. Adding or removing items
            // doesn't move the selection.
            files.add(items.get(position));
        }
        return files;
    }

    public final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        final TextView name;

        ViewHolder(View view) {
            super(view);
            // The inflated row must itself be a TextView, or this cast throws.
            name = (TextView) view;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be NO_POSITION (-1) while the layout is catching up with a
            // change, and that value is passed on as it is.
            itemListener.onItemClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            return itemListener.onItemLongClick(getAdapterPosition());
        }
    }
}
