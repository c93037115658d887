// Stand-in for the counting library's result record, the JSON inside a .cnt archive (Gson field names).
package com.evsaro.countinglib;

import java.util.List;

public class CountingResults {
    public String ImgName;
    public int ImgRotationAngle;
    public int DisplayedMinClusterIndex;
    /** Radius of the first tag, in pixels. */
    public int Radius;
    public List<CountingResultItem> Items;
}
