/*
 * A single test with no assertions. It passes as long as the launcher activity resolves, starts,
 * lays out and can be drawn, and its results are the printed control list and the PNG.
 */
package io.github.cynetor.floatdeco;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start: launches the manifest's launcher activity the way Android does, with
 * Robolectric as the host, prints the screen's controls and writes target/settings-screen.png.
 * Run it with: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Takes the first launcher match; with none in the manifest this throws
        // IndexOutOfBoundsException.
        String name = found.get(0).activityInfo.name;
        System.out.println("launcher activity: " + name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        // setClassName makes the launch intent explicit while keeping its action and category, so
        // the activity gets the intent a launcher would send.
        Activity activity = Robolectric.buildActivity(cls, main.setClassName(
                RuntimeEnvironment.getApplication(), name)).setup().visible().get();

        View root = activity.getWindow().getDecorView();
        print(root);

        // visible() attaches and lays out the window; without it the root would be 0 x 0 and
        // createBitmap would throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        File png = new File("target/settings-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print(View v) {
        // Hidden groups are still walked, so their controls print below this marker.
        if (v.getVisibility() != View.VISIBLE && v instanceof ViewGroup) {
            System.out.println("  (folded:)");
        }
        // CompoundButton is tested first because it is also a TextView.
        if (v instanceof CompoundButton) {
            CompoundButton b = (CompoundButton) v;
            System.out.println("  [" + (b.isChecked() ? "on " : "off") + "] " + b.getText()
                    + (b.isEnabled() ? "" : " (locked)"));
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() > 0) System.out.println("  " + t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
