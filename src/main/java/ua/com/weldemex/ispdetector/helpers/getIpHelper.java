package ua.com.weldemex.ispdetector.helpers;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up the public IP off the main thread and writes it into the view.
 */
public class getIpHelper extends AsyncTask<Void, Void, String> {

    private String TAG = "jsondebuggers";
    private WeakReference<TextView> tvIP;

    public getIpHelper(TextView textView) {
        // weak reference lets the garbage collector reclaim the view
        tvIP = new WeakReference<>(textView);
    }

    // "0.0.0.0" when the lookup fails
    @Override
    protected String doInBackground(Void... arg0) {
        String jsonStr = new httpHandler().makeServiceCall("https://tools-host.example/tools/ip.php");
        String ipAddresString = "0.0.0.0";
        if (jsonStr != null) {
            try {
                ipAddresString = new JSONObject(jsonStr).getString("ip");
            } catch (JSONException e) {
                Log.e(TAG, "Json parsing error: " + e.getMessage());
            }
        }
        return ipAddresString;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (tvIP.get() != null) {
            tvIP.get().setText(result);
        }
    }
}
