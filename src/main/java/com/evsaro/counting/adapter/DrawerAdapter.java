/*
 * Binds drawer entries, each an icon and a label, to list rows, with one special row for the entry
 * titled "Close". Rows are reused through a ViewHolder kept in the view's tag. The holder also
 * keeps the icon's original layout params, so a reused row can switch back from the close layout.
 * The context must be a MainActivity, since its inflater is used.
 */
package com.evsaro.counting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.CustomViews.DrawerItem;
import com.evsaro.counting.widget.AutoResizeDVTextView;
import com.evsaro.countpipes.R;

import java.util.ArrayList;

public final class DrawerAdapter extends ArrayAdapter<DrawerItem> {

    private ArrayList<DrawerItem> items;

    Context context;
    private int layoutRes = R.layout.drawer_list_item;

    static final class ViewHolder {
        ImageView icon;
        AutoResizeDVTextView label;
        /**
         * Captured once when the row is inflated and restored for every ordinary row.
         */
        ViewGroup.LayoutParams iconParams;
    }

    public DrawerAdapter(Context activity, ArrayList<DrawerItem> items)
    {
        super(activity, R.layout.drawer_list_item);
        context = activity;
        this.items = items;
    }

    @Override
    public int getCount()
    {
        // Counts this adapter's own list rather than the one ArrayAdapter manages, which the
        // constructor leaves empty.
        return items.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        final ViewHolder viewHolder;
        if (view == null) {
            view = ((MainActivity) context).getLayoutInflater().inflate(layoutRes, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.icon = view.findViewById(R.id.drawer_item_image);
            viewHolder.label = view.findViewById(R.id.drawer_item_name);
            viewHolder.iconParams = viewHolder.icon.getLayoutParams();
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        DrawerItem item = items.get(position);
        viewHolder.label.setText(item.title);
        viewHolder.icon.setImageDrawable(context.getResources().getDrawable(item.iconResId));

        // Matches the title text exactly. The close row hides the ordinary frame and label and
        // shows the close layout. It gives the icon full width with the drawer_close_height
        // dimension as its height.
        if (item.title.equals("Close")) {
            FrameLayout frameLayout = view.findViewById(R.id.drawer_frame_layout);
            frameLayout.setVisibility(View.GONE);

            LinearLayout linearLayout = view.findViewById(R.id.drawer_close_layout);
            linearLayout.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            (int)context.getResources().getDimension(R.dimen.drawer_close_height));

            viewHolder.icon.setLayoutParams(params);
            viewHolder.label.setVisibility(View.GONE);

        } else {
            // A recycled close row gets the ordinary row's frame, label and icon size back.
            view.findViewById(R.id.drawer_frame_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.drawer_close_layout).setVisibility(View.GONE);
            viewHolder.icon.setLayoutParams(viewHolder.iconParams);
            viewHolder.label.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
