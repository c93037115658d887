/*
 * Wraps a screen's top bar of back, middle and next labels, forwarding clicks on back and next to
 * the public listener unless it is null.
 */
package com.evsaro.counting.widget;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsaro.countpipes.R;

public final class TopBarController implements View.OnClickListener {

	public static interface TopBarListener {
		void onBackClicked();
		void onNextClicked();
	}

	public TopBarListener listener = null;
	
	private LinearLayout topBar;
	private TextView[] labels = new TextView[3];

	/**
	 * The owner must contain txtBack and txtNext, or setting the click listeners throws
	 * NullPointerException.
	 */
	public TopBarController(View owner) {
		topBar = (LinearLayout)owner.findViewById(R.id.topBar);
		labels[0] = (TextView)owner.findViewById(R.id.txtBack);
		labels[1] = (TextView)owner.findViewById(R.id.txtMiddle);
		labels[2] = (TextView)owner.findViewById(R.id.txtNext);

		labels[0].setOnClickListener(this);
		labels[2].setOnClickListener(this);
	}

	/**
	 * Index 0 is back, 1 is middle and 2 is next; any other index gives null.
	 */
	public final TextView getLabel(int index) {
		if(index >=0 && index < 3) {
			return labels[index];
		} else {
			return null;
		}
	}
	
	public final void setLabelsWithNext(String back, String middle, String next) {
		labels[0].setText(back);
		labels[1].setText(middle);
		labels[2].setText(next);
		labels[2].setOnClickListener(this);
		// Places the next icon on the right of the next label; setLabels leaves the icon and
		// listener as they are.
		labels[2].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_top_next, 0);
	}
	
	public final void setBarVisibility(int visibility) {
		// Sets visibility on the back label's parent, not on the topBar field.
		View top = (View)labels[0].getParent();
		top.setVisibility(visibility);
	}
	
	public final void setLabels(String back, String middle, String next) {
		labels[0].setText(back);
		labels[1].setText(middle);
		labels[2].setText(next);
	}

	@Override
	public final void onClick(View v) {
		// The middle label has no click listener, so only back and next arrive here.
		switch(v.getId()) {
		case R.id.txtBack:
			if(listener != null) {
				listener.onBackClicked();
			}
			break;

		case R.id.txtNext:
			if(listener != null) {
				listener.onNextClicked();
			}
			break;
		}
	}
}
