/*
 * Start runner for the README (not a test: its name matches none of surefire's test patterns):
 * starts the app's launcher MainActivity2 through the manifest's application (DemoApp) under
 * Robolectric, on the engine stand-in (always active as shadows). Prints what the screen shows;
 * with -Dlogin it also clicks btn_login and prints the toast and the screen again.
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dlogin]
 */
package standin.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.demo.MainActivity2;
import com.dorralin.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() {
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        printScreen("start", main);
        if (System.getProperty("login") != null) {
            main.findViewById(R.id.btn_login).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            printScreen("after login", main);
        }
    }

    private static void printScreen(String when, Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + when + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            System.out.println("  [" + view.getClass().getSimpleName() + (view.isEnabled() ? "" : ", disabled") + "] " + text.getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
