/*
 * Renders one tutorial page from a TutorialItem carried in its arguments, and adds account actions
 * on the final page. newInstance packs the item, page index and page count into the arguments, and
 * onCreate reads them back. onCreateView inflates the page and shows the image, title and
 * description. On the last index it shows either login and create-account buttons or a single
 * contact button, depending on whether the session is signed in. Each action finishes the host
 * activity and starts another one for a result.
 */
package com.evsaro.counting.Tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.widget.DVTextView;
import com.evsaro.countpipes.R;

public final class TutorialFragment extends Fragment {
    private static final String ARG_TUT_ITEM = "arg_tut_item";
    private static final String ARG_PAGE = "arg_page";
    private static final String FEEDBACK_PAGES = "feedback_pages";

    private TutorialItem item;
    int pageIndex;
    /**
     * These three are static, so each onCreateView replaces them and they hold the views of
     * whichever page was inflated most recently.
     */
    public static ImageView imageView = null;
    public static DVTextView titleView;
    public static DVTextView descView;

    private Button loginButton;
    private Button createAccountButton;
    private int pageCount;

    public TutorialFragment() {
    }

    /**
     * Values travel in the arguments Bundle so a recreated fragment gets them back. pageCount
     * is the total page count and is used only to find the last page.
     */
    public static TutorialFragment newInstance(TutorialItem tutorialItem, final int page, final int pageCount) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_TUT_ITEM, tutorialItem);
        args.putInt(ARG_PAGE, page);
        args.putInt(FEEDBACK_PAGES, pageCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        item = args.getParcelable(ARG_TUT_ITEM);
        // ARG_PAGE is zero-based and is compared with pageCount - 1 to find the last page.
        pageIndex = args.getInt(ARG_PAGE);
        pageCount = args.getInt(FEEDBACK_PAGES);
        Log.d("app", "onCreate page "+pageIndex+" tutorial item "+item);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_help_tutorial_image, container, false);
        view.setTag(pageIndex);

        // Example: with four pages only index 3 reaches either branch, and the other pages keep
        // the account layout as the layout file defines it.
        if (pageIndex == pageCount-1 && !UserSession.getInstance().loggedIn) {
            View ll = view.findViewById(R.id.linearLayoutAccount);
            ll.setVisibility(View.VISIBLE);
            loginButton = view.findViewById(R.id.tutorialLoginBtn);
            createAccountButton = view.findViewById(R.id.tutorialCreateAccountBtn);
            loginButton.setOnClickListener(loginClickListener);
            createAccountButton.setOnClickListener(createAccountClickListener);
        } else if(pageIndex == pageCount-1 && UserSession.getInstance().loggedIn){
            View ll = view.findViewById(R.id.linearLayoutAccount);
            ll.setVisibility(View.VISIBLE);
            loginButton = view.findViewById(R.id.tutorialLoginBtn);
            // When signed in, the create-account button is removed and the login button is reused
            // as a contact button with its left margin cleared.
            view.findViewById(R.id.tutorialCreateAccountBtn).setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) loginButton.getLayoutParams();

            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginLayoutParams.leftMargin = 0;
            }
            loginButton.setText("Contact us");
            loginButton.setOnClickListener(contactClickListener);
        }

        imageView = view.findViewById(R.id.fragment_help_tutorial_imageview);
        // -1 is the field's default and means no image. hideImage suppresses a set image as well,
        // leaving whatever the layout shows.
        if (item.imageResId != -1 && !item.hideImage) {
            imageView.setImageDrawable(getResources().getDrawable(item.imageResId));
        }
        titleView = view.findViewById(R.id.fragment_help_tutorial_title);
        descView = view.findViewById(R.id.fragment_help_tutorial_desc);
        titleView.setText(item.title);
        descView.setText(item.description);
        return view;
    }

    private View.OnClickListener contactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each action finishes the host activity first and then starts the next screen. It
            // passes the same number as the "class_name" extra and as the request code: 9 here, 5
            // for login and 6 for account creation.
            getActivity().finish();
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("class_name", 9);
            startActivityForResult(intent, 9);
        }
    };

    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getActivity().finish();
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("class_name", 5);
            startActivityForResult(intent, 5);
        }
    };

    private View.OnClickListener createAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getActivity().finish();
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("class_name", 6);
            startActivityForResult(intent, 6);
        }
    };
}
