/* Stand-in for MPAndroidChart's DataSet: a labelled list of entries with its colours. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet {

    private final List<T> entries;
    private final String label;
    private int[] colors = {0xFF8CEAFF};

    public DataSet(List<T> entries, String label) {
        // A null list is stored as is in this stub, so getEntryCount throws; MPAndroidChart
        // substitutes an empty list.
        this.entries = entries;
        this.label = label;
    }

    public void setColor(int color) {
        colors = new int[]{color};
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public int getColor(int index) {
        return colors[index % colors.length];
    }
}
