/*
 * Cordova plugin entry point that sends two action names to a Business object kept across calls.
 * The login action creates that object from the WebView's context on first use and logs in a fixed
 * user id. The help action needs the object to exist, so login must come first.
 */
package com.dallalor.cordova.qualerex;

import android.widget.Toast;

import com.app.demo.Business;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualeRexService extends CordovaPlugin {

    private static final String TAG = "QualeRexService";
    private CallbackContext mCallbackContext;
    private Business business;
    private JSONObject obj;

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Latest callback, which the echo helpers answer.
        mCallbackContext = callbackContext;
        String userId = "demo_user";
        if (action.equals("loginQualeRex")) {
            // Created only on the first login; later logins reuse it.
            if (business == null) {
                business = new Business(webView.getContext());
            }
            business.doLogin(userId, callbackContext);
            return true;
        } else if (action.equals("helpYourSelf")) {
            // Without a prior login, the callback answers with an error.
            if (business == null) {
                Toast.makeText(webView.getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                callbackContext.error("请先登录");
                return true;
            }
            business.helpYourSelf(callbackContext, args);
            return true;
        } else {
            // Returning false tells Cordova that the action name is not handled.
            return false;
        }
    }

    private void echo(JSONObject data) {
        mCallbackContext.success(data);
    }

    private void echo(String data) {
        mCallbackContext.success(data);
    }


}
