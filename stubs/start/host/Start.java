/*
 * The app's start here, where Robolectric is its host in place of a device: it starts the
 * replacement server, lets Robolectric create SynthesisApplication and the manifest's launcher
 * activity, saves a PNG of the screen under target/ and prints the texts it shows. Given
 * -Demail=... and -Dpassword=..., it types them into the login form, taps sign in as a user would,
 * and shows the screen that follows the same way. Run it with the command the README gives.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;



import com.belsaro.synthesis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Device.prepare(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = show(launch, "start");

        String email = System.getProperty("email");
        String password = System.getProperty("password");
        if (email != null && password != null) {
            ((EditText) activity.findViewById(R.id.login_email)).setText(email);
            ((EditText) activity.findViewById(R.id.login_password)).setText(password);
            activity.findViewById(R.id.sign_in_button).performClick();

            Intent next = waitForNextActivity(activity, 60_000);
            if (next == null) {
                show(activity, "signin");
            } else {
                show(next, "signin");
            }
        }
    }

    /** Starts the activity the intent names, as the host does, and shows it. */
    private static Activity show(Intent intent, String name) throws Exception {
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        Activity activity = controller.get();
        // A screen that works in the background shows its status page meanwhile: wait for it.
        long end = System.currentTimeMillis() + 60_000;
        do {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end && activity.findViewById(R.id.status_page) != null
                && activity.findViewById(R.id.status_page).getVisibility() == View.VISIBLE);
        return show(activity, name);
    }

    private static Activity show(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The screen is always measured and drawn at 1080 by 1920 pixels, whatever display size
        // Robolectric is set to, so the PNG never matches a device of another size.
        int width = 1080;
        int height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
        printTexts(root);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        return activity;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            if (text.isEmpty() && textView.getHint() != null) text = "[" + textView.getHint() + "]";
            if (textView.getError() != null) text += "  (error: " + textView.getError() + ")";
            if (!text.isEmpty()) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    /**
     * Runs the main looper until the activity starts another one, or its form is back (the sign
     * in failed), or the time is up.
     */
    private static Intent waitForNextActivity(Activity activity, long millis) throws InterruptedException {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() < start + millis) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            if (activity.findViewById(R.id.status_page).getVisibility() != View.VISIBLE) return null;
        }
        return null;
    }
}
