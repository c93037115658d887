/*
 * Supplies ViewPager pages for configuration flow items, each page an image with a name overlay.
 * It attaches a PageScrollListener that, once scrolling settles, moves the pager from an edge page
 * to its mirror: last to 1, first to count - 2. Each page view is inflated fresh, added to the
 * container and returned as its own key. isViewFromObject therefore compares by identity, and
 * destroyItem removes that view.
 */
package com.evsaro.counting.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evsaro.counting.CustomViews.FlowItem;
import com.evsaro.counting.widget.DVTextView;
import com.evsaro.countpipes.R;

import java.io.File;
import java.util.ArrayList;

public final class FlowPagerAdapter extends PagerAdapter {
    public ArrayList<FlowItem> flowItems;
    private Activity activity;

    public FlowPagerAdapter(ViewPager viewPager, Activity activity, ArrayList<FlowItem> flowItems) {
        this.activity = activity;
        this.flowItems = flowItems;
        // The listener is attached here, so constructing the adapter is enough to turn on the
        // wrap-around. The listener reads the count from whichever adapter the pager holds.
        PageScrollListener pageScrollListener = new PageScrollListener(viewPager);
        viewPager.addOnPageChangeListener(pageScrollListener);
    }

    @Override
    public final int getCount() {
        return flowItems.size();
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        View view;
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = mInflater.inflate(R.layout.item_flow_view, null);
        ImageView imageView = view.findViewById(R.id.image);
        // Images are chosen in this order: the contact-us name, then manual counting, then a file
        // path, then the default drawable. A path whose file no longer exists sets nothing, so the
        // layout's own image stays.
        if (flowItems.get(position).name.equals(activity.getString(R.string.contact_us_config))) {
            imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_custom_counting_up));
        } else if (flowItems.get(position).name.equals(activity.getString(R.string.manual_counting))) {
            imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_manual_counting));
        } else if (flowItems.get(position).imagePath != null) {
            File file = new File(flowItems.get(position).imagePath);
            if (file.exists()) {
                imageView.setImageBitmap(BitmapFactory.decodeFile(flowItems.get(position).imagePath));
            }
        } else {
            imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.default_config));
        }
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        DVTextView textView = view.findViewById(R.id.name);
        // The contact-us page hides its name and overlay, and INVISIBLE keeps their space.
        if (flowItems.get(position).name.equals(activity.getResources().getString(R.string.contact_us_config))) {
            LinearLayout ll = view.findViewById(R.id.text_overlay);
            ll.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.INVISIBLE);
        }
        textView.setText(flowItems.get(position).name);
        container.addView(view);
        return view;
    }

}
