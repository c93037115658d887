// Stand-in for the counting library's result item: one tag in image pixels, as MainActivity.loadTagsFromJson reads it.
package com.evsaro.countinglib;

public class CountingResultItem {
    public String Pos;
    public int Type;
    public int ClusterIndex;
    public int Color;
    public int Radius;
    public String Label;

    public CountingResultItem(Tag tag, int imageWidth, int imageHeight) {
        Pos = Math.round(tag.x * imageWidth) + "," + Math.round(tag.y * imageHeight);
        Type = tag.manuallyAdded ? 1 : 0;
        ClusterIndex = tag.cluster;
        // The colour slot the count screen gives the tag's row.
        Color = tag.rowIndex % 3;
        Radius = Math.round(tag.radius * imageHeight);
        Label = String.valueOf(tag.number);
    }
}
