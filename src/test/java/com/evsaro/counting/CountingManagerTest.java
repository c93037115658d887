package com.evsaro.counting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.evsaro.countpipes.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CountingManagerTest {

    private static final int[][] DISCS = {{40, 50}, {120, 60}, {200, 180}, {280, 100}, {160, 140}};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void countTagsEveryDiscAtItsCentreAndSkipsTheExcludedArea() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        CountingManager.init(activity);
        File dir = folder.getRoot();
        assertTrue(new File(dir, activity.getString(R.string.config_filename)).createNewFile());

        Bitmap image = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        for (int[] disc : DISCS) {
            canvas.drawCircle(disc[0], disc[1], 18, white);
        }
        assertTags(image, null, dir, 0);

        // The saved area mask is 1024x1024 over the whole image, white where excluded: this
        // excludes the first disc only.
        Bitmap mask = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
        new Canvas(mask).drawRect(0, 0, 256, 400, white);
        assertTags(image, mask, dir, 1);
    }

    // The calls RecognitionTask makes.
    private static void assertTags(Bitmap image, Bitmap mask, File dir, int firstDisc) {
        int n = CountingManager.count(image, mask, dir, new File(dir, "areaMask.png"), 2000, 0, 0, 0);
        assertEquals(DISCS.length - firstDisc, n);
        int[] xs = new int[n], ys = new int[n], radii = new int[n], levels = new int[n];
        long packed = CountingManager.getResults(xs, ys, radii, levels);
        float width = packed >>> 16, height = packed & 0xffffL;
        for (int d = firstDisc; d < DISCS.length; d++) {
            boolean found = false;
            for (int i = 0; i < n; i++) {
                found |= Math.abs(xs[i] / width * 320 - DISCS[d][0]) <= 1.5f
                        && Math.abs(ys[i] / height * 240 - DISCS[d][1]) <= 1.5f
                        && Math.abs(radii[i] / height * 240 - 18) <= 1.5f;
            }
            assertTrue("no tag at disc " + d, found);
        }
    }
}
