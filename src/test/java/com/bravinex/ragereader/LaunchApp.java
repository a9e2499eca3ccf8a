/*
 * Builds MainActivity and idles the main looper, then reads the tab titles from the pager adapter.
 * It walks the view tree depth first, printing each visible view with an indent for its depth.
 * Finally it draws the decor view into an ARGB bitmap and writes it as PNG. NATIVE graphics mode
 * makes draw produce real pixels.
 */
package com.bravinex.ragereader;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command, not a test: runs MainActivity under Robolectric, this app's host here, prints
 * the tab titles and the rows on screen and saves the window as target/screen.png.
 * Run as: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Idling runs the work posted during setup, such as fragment attachment and list loads, so
        // the tree is complete before it is printed.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("tab: " + pager.getAdapter().getPageTitle(i));
        }
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // createBitmap throws on a zero width or height, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        FileOutputStream out = new FileOutputStream(new File("target/screen.png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("window saved as target/screen.png");
    }

    private static void print(View view, String indent) {
        // A hidden view, or one with no part on screen, is skipped along with everything under it.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // The first matching case wins, and an empty TextView falls through to the later cases. A
        // ListView is also a ViewGroup, so after its count line its rows print one level deeper.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof AdView) {
            System.out.println(indent + "[ad banner]");
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        } else if (view instanceof ListView) {
            System.out.println(indent + "list of " + ((ListView) view).getCount() + " rows:");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
