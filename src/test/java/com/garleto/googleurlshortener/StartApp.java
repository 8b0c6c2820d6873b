/*
 * Runs the app end to end under Robolectric as a one-off launcher. A local shortener server is
 * started and its base URL is published as the gus.api.host system property before any activity is
 * created, and an account is registered with the shadow AccountManager. launcherIntent turns the
 * manifest's launcher entry into an explicit intent. launch drives each activity and follows any
 * that finishes at once to the next started intent. screenshot draws the final window into a PNG
 * under target/screens. The other tests reuse launcherIntent and launch to start the app the same
 * way.
 */
package com.garleto.googleurlshortener;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import urlshortener.server.ShortenerServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: Robolectric is the app's host here. It starts the replacement
 * URL-shortener server, points the app at it (gus.api.host), puts a "com.google" account on the
 * device, launches the launcher activity the manifest names (following the activities it hands
 * on to), and saves a PNG of the screen shown. Run it with
 * {@code mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}; the account name
 * can be set with -Dgus.account=name@example.com.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 is passed, so the URL handed to the app is read back from getBaseUrl rather than
        // built here.
        ShortenerServer server = new ShortenerServer(0);
        server.start();
        try {
            // Set before launching, so the property is already in place when the first activity is
            // created.
            System.setProperty("gus.api.host", server.getBaseUrl());
            AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
            // The account is added straight to the shadow, with no authenticator involved;
            // -Dgus.account replaces the default name.
            shadowOf(accounts).addAccount(
                    new Account(System.getProperty("gus.account", "user@example.com"), "com.google"));

            // The activity returned is the last one left after all hand-ons, so the class printed
            // and the screenshot are of the screen actually shown.
            Activity activity = launch(launcherIntent());
            File png = screenshot(activity);
            System.out.println("Screen shown: " + activity.getClass().getName());
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            // Runs even when launching or drawing throws, so the server never outlives the test.
            server.stop();
        }
    }

    /** The MAIN/LAUNCHER intent as the manifest resolves it. */
    public static Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest must declare a MAIN/LAUNCHER activity in this package; otherwise info is
        // null and reading activityInfo throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0);
        // Making the intent explicit is required, because launch loads the activity class from
        // getComponent().
        return main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /**
     * Starts the activity of the intent; while the activity shown finishes at once and hands on
     * to another one, starts that one instead. Returns the activity left on screen.
     */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        // Stays null only when the first intent is null, in which case null is returned.
        Activity activity = null;
        while (intent != null) {
            // Every hand-on intent must be explicit; an implicit one has a null component and
            // fails at this line.
            Class<? extends Activity> type = (Class<? extends Activity>)
                    Class.forName(intent.getComponent().getClassName());
            // As on a device, an activity that finishes in onCreate is not started or resumed.
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type, intent).create();
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            activity = controller.get();
            // Runs work posted to the main looper, such as a startActivity posted during the
            // lifecycle, before the next started intent is looked for.
            ShadowLooper.idleMainLooper();
            // Only a finishing activity is followed, and getNextStartedActivity consumes the
            // oldest recorded start. For example, a launcher that finishes and starts login leads
            // to a second pass that builds login; login stays, so the loop ends with login.
            intent = activity.isFinishing()
                    ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() : null;
        }
        return activity;
    }

    /**
     * The decor view must already be laid out, since createBitmap rejects a zero width or height.
     */
    public static File screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory and named by the activity's simple class
        // name, so a second shot of the same activity overwrites the first.
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        // Creates target/screens when it is missing; an existing directory is left as it is.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
