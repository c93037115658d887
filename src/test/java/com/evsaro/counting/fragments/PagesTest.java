/*
 * Checks the app's static pages as reached by navigation: the help picture for each screen,
 * About's legal pages, the terms and privacy pages of the account screens, and the first-run
 * notice. Each test starts the app with AppDriver, taps through to a page, and asserts both the
 * content shown and the back label in the top bar. It then goes back and checks which fragment is
 * current again. assertHelp is static and package-visible so that ImageFragmentTest can reuse it
 * for the save screen, while assertPage holds the WebView URL check that both MainActivity and
 * LoginActivity pages go through.
 */
package com.evsaro.counting.fragments;

import static com.evsaro.counting.AppDriver.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evsaro.counting.AppDriver;
import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Help, About with its legal pages, the account screens' terms, and the first-run notice. */
// NATIVE graphics: the same sandbox as the other app tests, so the native counting library loads once
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesTest {

    @Rule
    public AppDriver.Device device = new AppDriver.Device(Manifest.permission.READ_EXTERNAL_STORAGE);

    @Test
    public void helpShowsThePictureOfTheScreenItIsOpenedFrom() throws Exception {
        MainActivity main = AppDriver.startHome();
        // Drawer item 0 opens Help; its back label names the screen it was opened from, here Main.
        AppDriver.drawer(main, 0);
        assertHelp(main, "Main", "Help1.png");
        AppDriver.back(main);
        assertTrue(content(main) instanceof WelcomeFragment);

        AppDriver.click(main.findViewById(R.id.txtOpenGallery));
        // A picked image moves the app to the count screen, whose own tool menu leads to a
        // different help picture.
        AppDriver.pickFromGallery(main, AppDriver.writeDiscs(device.newFile("pipes.jpg"), 20));
        assertTrue(content(main) instanceof CountScreenFragment);
        AppDriver.click(main.findViewById(R.id.menuToolImage));
        AppDriver.drawer(main, 0);
        assertHelp(main, "Setup", "Help2-setup.png");
        AppDriver.back(main);
        assertTrue(content(main) instanceof CountScreenFragment);
    }

    @Test
    public void aboutOpensEachLegalPage() {
        MainActivity main = AppDriver.startHome();
        // Drawer item 4 opens About.
        AppDriver.drawer(main, 4);
        // entries and pages are parallel arrays: the i-th link must load the i-th asset, for
        // example txtEula loads eula.txt.
        int[] entries = {R.id.txtAdditionalCopyright, R.id.txtEula, R.id.txtPrivacyPolicy, R.id.txtTos};
        String[] pages = {"copyright_log.txt", "eula.txt", "privacy.html", "termsofservice.html"};
        for (int i = 0; i < entries.length; i++) {
            AppDriver.click(main.findViewById(entries[i]));
            assertPage(main, main.topBarController, "About", R.id.webView, pages[i]);
            AppDriver.back(main);
            // Back must land on About again before the next link is looked up, or findViewById
            // would search the wrong screen.
            assertTrue(content(main) instanceof AboutFragment);
        }
    }

    @Test
    public void termsAndPrivacyFromSignUpAndCheckout() throws Exception {
        LoginActivity account = AppDriver.openAccount(AppDriver.startHome());
        AppDriver.click(account.findViewById(R.id.textViewLogin));
        AppDriver.click(account.findViewById(R.id.textViewNewAccount));
        assertTerms(account, account.getString(R.string.signUp_title), SignUpFragment.class);

        AppDriver.click(account.findViewById(R.id.signInBtn));
        // The account is created on the device's server first so that the log-in below can
        // succeed.
        AppDriver.signUp(device.server, "ann@example.com", "secret1");
        AppDriver.logIn(account, "ann@example.com", "secret1");
        // Logging in completes asynchronously, so the test waits until the account info screen is
        // current.
        AppDriver.waitFor(() -> content(account) instanceof AccountInfoFragment);
        AppDriver.click(account.findViewById(R.id.btnSelectPlan));
        AppDriver.click(account.findViewById(R.id.first_subscription));
        assertTerms(account, account.getString(R.string.checkout), CheckoutFragment.class);
    }

    @Test
    public void oldAppNoticeOnFirstRunContinuesHome() {
        // A plain start rather than startHome, so the first-run notice is what shows.
        MainActivity main = AppDriver.start().get();
        assertTrue(content(main) instanceof OldAppInitFragment);
        AppDriver.click(main.findViewById(R.id.linkContinueTo));
        assertTrue(content(main) instanceof WelcomeFragment);

        // A second start must skip the notice, which means the first Continue has to be remembered
        // across starts.
        MainActivity again = AppDriver.start().get();
        assertTrue(content(again) instanceof WelcomeFragment);
    }

    static void assertHelp(MainActivity main, String back, String picture) throws IOException {
        assertTrue(content(main) instanceof HelpFragment);
        assertEquals(back, main.topBarController.getLabel(0).getText().toString());
        ImageView image = (ImageView) main.findViewById(R.id.helpImageView);
        // Only the pixel at (10, 10) is compared against the asset decoded afresh, so two pictures
        // are told apart only where they differ at that point.
        int shown = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(10, 10);
        assertEquals(BitmapFactory.decodeStream(main.getAssets().open(picture)).getPixel(10, 10), shown);
    }

    private static void assertPage(Activity activity, TopBarController bar, String back, int webView, String page) {
        assertEquals(back, bar.getLabel(0).getText().toString());
        WebView view = (WebView) content(activity).getView().findViewById(webView);
        assertEquals("file:///android_asset/" + page, shadowOf(view).getLastLoadedUrl());
    }

    /** Terms of service, then privacy policy, each back to the screen that opened it. */
    private static void assertTerms(LoginActivity account, String back, Class<?> from) {
        AppDriver.click(account.findViewById(R.id.termsOfServiceTextView));
        assertTrue(content(account) instanceof TermsOfServiceFragment);
        // Terms and privacy both use R.id.webViewTOS as their web view id.
        assertPage(account, account.topBar, back, R.id.webViewTOS, "termsofservice.html");
        // The top bar's first label acts as back; the opening screen must be current again before
        // the privacy link is looked up on it.
        AppDriver.click(account.topBar.getLabel(0));
        assertTrue(from.isInstance(content(account)));
        AppDriver.click(account.findViewById(R.id.privacyPolicyTextView));
        assertTrue(content(account) instanceof PrivacyPolicyFragment);
        assertPage(account, account.topBar, back, R.id.webViewTOS, "privacy.html");
        AppDriver.click(account.topBar.getLabel(0));
        assertTrue(from.isInstance(content(account)));
    }
}
