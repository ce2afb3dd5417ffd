/*
 * Plays Cordova's part for the plug-in, and no more (not a test: its name matches none of
 * surefire's test patterns): a CordovaWebViewImpl from Cordova's own classes on an activity, the
 * QualeRexService plug-in initialised on it, and execute() called for each action and JSON
 * arguments given, the way Cordova's PluginManager hands a call from JavaScript to a plug-in.
 * Prints what execute returned, each result sent to the action's callback, and the toasts.
 * -Daccount (and -Dpassword, -Dserver) stand for what the settings screen saved.
 *   mvn -q test -Dtest=PluginRun -Dsurefire.failIfNoSpecifiedTests=false \
 *       -Daccount=demo@mail.example -Dactions='loginQualeRex []; helpYourSelf [{"url":"..."}]; nosuch []'
 */
package standin.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dallalor.cordova.qualerex.QualeRexService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginRun {

    @Test
    public void run() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(host).edit();
        for (String key : new String[] {"server", "account", "password"}) {
            if (System.getProperty(key) != null) settings.putString(key, System.getProperty(key));
        }
        settings.commit();

        CordovaPreferences preferences = new CordovaPreferences();
        CordovaWebViewImpl webView = new CordovaWebViewImpl(new SystemWebViewEngine(host, preferences));
        QualeRexService plugin = new QualeRexService();
        // no CordovaInterface: its implementation needs AppCompat, and the plug-in does not use it
        plugin.privateInitialize("QualeRexService", null, webView, preferences);

        int callbackId = 0;
        for (String call : System.getProperty("actions", "loginQualeRex []").split(";")) {
            call = call.trim();
            if (call.isEmpty()) continue;
            int space = call.indexOf(' ');
            String action = space < 0 ? call : call.substring(0, space);
            String args = space < 0 ? "[]" : call.substring(space + 1).trim();
            final String id = action + "#" + (++callbackId);
            CallbackContext callback = new CallbackContext(id, webView) {
                @Override
                public void sendPluginResult(PluginResult result) {
                    System.out.println("  callback " + id + ": " + PluginResult.StatusMessages[result.getStatus()]
                            + " " + result.getMessage());
                }
            };
            ShadowToast.reset();
            // Cordova's PluginManager turns a false from execute into an INVALID_ACTION result;
            // here it is only printed.
            boolean handled = plugin.execute(action, new JSONArray(args), callback);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("execute " + action + " " + args + " -> " + handled);
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            Intent started = shadowOf(host.getApplication()).getNextStartedActivity();
            if (started != null) {
                System.out.println("  started: " + started.getComponent().getClassName());
            }
        }
    }
}
