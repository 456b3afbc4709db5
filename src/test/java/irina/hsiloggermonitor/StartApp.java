/*
 * Starts a LoggerBox on free local ports, passes its ports to BoxTestBase.pointAt, and then
 * launches the app's launcher activity. It runs the main looper for about five seconds and prints
 * each non-empty TextView of the screen and of each CameraFragment page. It then saves a PNG of
 * the whole window. printTexts and the fragment loop share the printing, so each camera page is
 * printed once, under its own heading.
 */
package irina.hsiloggermonitor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import loggerbox.LoggerBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not part of the test suite): opens the app in Robolectric against the logger-box
 * stand-in, lets it poll, prints the main screen and writes target/main-screen.png.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system bind each server to a free port, and the getters read back the
        // ports actually bound.
        LoggerBox box = new LoggerBox(0, 0);
        BoxTestBase.pointAt(box.getDriverPort(), box.getHttpPort());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first MAIN/LAUNCHER activity of this package; get(0) throws if none is
        // declared, and the cast below throws unless it is MainActivity.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        // idle() runs what is queued on the main looper; 50 rounds with 100 ms sleeps give about 5
        // s for results to be posted and handled.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("== " + activity.getApplication().getClass().getSimpleName() + " / " + activity.getTitle());
        printTexts(activity.findViewById(android.R.id.content), "");
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof CameraFragment) {
                System.out.println("== camera page " + ((CameraFragment) page).cameraName);
                printTexts(page.getView(), "  ");
            }
        }

        // NATIVE graphics mode makes draw() put real pixels into the bitmap, which is sized from
        // the w411dp-h891dp qualifiers.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and opening it fails if no target folder
        // exists there.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + png.getAbsolutePath());
        box.stop();
    }

    /**
     * With an empty indent it does not descend into ViewPager children, which leaves the pages to
     * the fragment loop that calls it again with two spaces.
     */
    private static void printTexts(View view, String indent) {
        if (view instanceof ViewGroup && !(view.getParent() instanceof android.support.v4.view.ViewPager && indent.isEmpty())) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A view with no id (View.NO_ID is -1) prints an empty name, so text OK prints as ":
            // OK".
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println(indent + id + ": " + ((TextView) view).getText());
        }
    }
}
