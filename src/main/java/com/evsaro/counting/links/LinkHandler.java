package com.evsaro.counting.links;

import android.app.Activity;
import android.content.Intent;

public interface LinkHandler {

    /***
     * Opens a link of the given type with this {@link LinkHandler} implementing class.
     * @param activity the activity to attach the handler on
     * @param type the type of link to be performed
     *
     */
    public void openLink(Activity activity, LinkType type);

    /**
     * Turns a result delivered back to the activity into a LinkItem.
     */
    LinkItem handleResult(int requestCode, int resultCode, Intent data);

}
