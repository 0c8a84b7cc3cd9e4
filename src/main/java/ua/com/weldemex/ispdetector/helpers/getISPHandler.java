/*
 * Looks up the internet provider's name on a background thread, shows it in a TextView and then
 * hides a progress view. doInBackground calls getItEasy, which asks a JSON web service for an
 * 'isp' field. onPostExecute writes that result on the UI thread through weak references to the
 * views. The other helpers query the RIPE database REST search API: getMyIP fetches the public
 * address, getASName and getISPName pick a name out of the returned records, and
 * getJsonObjectOfType and arrayJsonParser scan their arrays.
 */
package ua.com.weldemex.ispdetector.helpers;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class getISPHandler extends AsyncTask<Void, Void, String> {

    private static String url = "https://rest.db.ripe.net/search.json?query-string=203.0.113.77&flags=no-filtering&source=RIPE";
    /**
     * Shared HTTP client used by getASName, getISPName and getItEasy; getMyIP creates its own.
     */
    private httpHandler sh = new httpHandler();
    private String TAG = "jsondebuggers";
    /**
     * Either reference may read null by the time onPostExecute runs, which is why both are checked
     * before use.
     */
    private WeakReference<TextView> tvISP;
    private WeakReference<View> progressBar ;


    public getISPHandler(TextView textView, View view) {
        // weak references let the garbage collector reclaim the views
        tvISP = new WeakReference<>(textView);
        progressBar = new WeakReference<>(view);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    /**
     * Throws only so that onPostExecute has an exception, with its stack trace, to pass to
     * Crashlytics; the single call site catches it.
     */
    private void forceCrash() {
        throw new RuntimeException("This is a crash");
    }
    @Override
    protected String doInBackground(Void... arg0) {
        // Only getItEasy runs here, and its string ('' on failure) becomes the argument to
        // onPostExecute.
        return getItEasy();
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A null result leaves both the text and the progress view unchanged.
        if(result==null) return;

        // An empty result from getItEasy does not equal 'unknown', so it is shown as blank text
        // and nothing is reported.
        if (result.equals("unknown")) {
            // report the failed lookup to Crashlytics without crashing
            try {
                forceCrash();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        // Any exception thrown while updating the views is swallowed; if it happens before the
        // second step, the progress view stays visible.
        try {
            if (tvISP.get() != null) {
                tvISP.get().setText(result);
            }
            if (progressBar.get() != null) {
                progressBar.get().setVisibility(View.INVISIBLE);
            }
        }catch (Exception e){

        }
    }

    // returns the value of the first attribute whose link points to RIPE
    private String arrayJsonParser(JSONArray jarray){
        // key and link are overwritten only when a read succeeds, so an element that lacks 'value'
        // or 'link' is judged with the previous element's values. The match is case-sensitive and
        // requires 'RIPE' to appear after the first character of the href. An unreadable element,
        // or no match at all, gives 'unknown'.
        String key="";
        String link="";
        for (int i = 0; i < jarray.length(); i++) {
            JSONObject e;
            try {
                e = jarray.getJSONObject(i);
            } catch (JSONException e1) {
                e1.printStackTrace();
                return "unknown";
            }
            try {
                key = e.getString("value");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            try {
                link=e.getJSONObject("link").get("href").toString();
            }
            catch (Exception et)
            {

            }
            if(link.indexOf("RIPE")>0) {
                // if source is not RIPE in link we ignored
                Log.d(TAG, link);
                return key;
            }
        }
        return "unknown";
    }

    private String getMyIP(){
        String jsonStr = new httpHandler().makeServiceCall("https://tools-host.example/tools/ip.php");
        // Returned unchanged when the request fails or the reply has no 'ip' string.
        String ipAddresString = "0.0.0.0";
        if (jsonStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                ipAddresString = jsonObj.getString("ip");
                Log.e(TAG, "My IP: " + ipAddresString);
            } catch (JSONException e) {
                Log.e(TAG, "Json parsing error: " + e.getMessage());

            }
        } else {
            Log.e(TAG, "Couldn't get json from server.");
        }
        return ipAddresString;
    }

    private String getASName(String ipAdress){
        // Stays 'unknown' when the reply is missing or malformed, or when no attribute matches. An
        // empty object list makes get(0) throw a JSONException, which lands in the same catch.
        String isp="unknown";
        String queryUrl="https://rest.db.ripe.net/search.json?query-string="+ipAdress+"&flags=no-filtering&source=RIPE";

        String jsonStr = sh.makeServiceCall(queryUrl);

        if (jsonStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                JSONArray objects = jsonObj.getJSONObject("objects").getJSONArray("object");
                // Only the first returned object is examined.
                JSONObject firstObject = (JSONObject) objects.get(0);
                JSONArray attributes =  firstObject.getJSONObject("attributes").getJSONArray("attribute");

                isp = arrayJsonParser(attributes);

            } catch (JSONException e) {
                Log.e(TAG, "Json parsing error: " + e.getMessage());

            }
        } else {
            Log.e(TAG, "Couldn't get json from server.");

        }
        return isp;
    }

    private String getISPName(String ipAddress){
        // Prefers the 'org-name' attribute of the first 'organisation' object; if there is no such
        // object, it falls back to the 'role' attribute of the first 'role' object. An unreadable
        // attribute element ends the search with 'unknown', while elements lacking 'name' or
        // 'value' are skipped.
        String isp="unknown";
        String queryUrl="https://rest.db.ripe.net/search.json?query-string="+ipAddress;
        String jsonStr = sh.makeServiceCall(queryUrl);

        if (jsonStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                JSONArray objects = jsonObj.getJSONObject("objects").getJSONArray("object");
                JSONObject organisation = getJsonObjectOfType(objects, "organisation");
                int i=0;
                if(organisation!=null) {
                    JSONArray attributes = organisation.getJSONObject("attributes").getJSONArray("attribute");
                    for (i = 0; i < attributes.length(); i++) {
                        JSONObject e;
                        try {
                            e = attributes.getJSONObject(i);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            return "unknown";
                        }
                        try {
                            if(e.getString("name").equals("org-name"))
                                return e.getString("value");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    JSONObject role = getJsonObjectOfType(objects, "role");
                    if(role!=null) {
                        JSONArray attributes = role.getJSONObject("attributes").getJSONArray("attribute");
                        for (i = 0; i < attributes.length(); i++) {
                            JSONObject e;
                            try {
                                e = attributes.getJSONObject(i);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                return "unknown";
                            }
                            try {
                                if(e.getString("name").equals("role"))
                                    return e.getString("value");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                Log.e(TAG, "Json parsing error: " + e.getMessage());

            }
        }
        return isp;
    }

    private JSONObject getJsonObjectOfType(JSONArray jarray,String findfield){
        // Returns the first element whose 'type' equals findfield, or null if none does. Elements
        // without a 'type' are skipped, but an element that is not an object ends the search with
        // null.
        for (int i = 0; i < jarray.length(); i++) {
            JSONObject e;
            try {
                e = jarray.getJSONObject(i);
            } catch (JSONException e1) {
                e1.printStackTrace();
                return null;
            }
            try {
                if(e.getString("type").equals(findfield)){
                    return e;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    private String getItEasy(){
        // Reads the 'isp' field of the service's JSON reply; a failed request or a reply without
        // that field yields ''.
        String jsonISP = sh.makeServiceCall("https://tools-host.example/tools/ispeasy.php");
        if (jsonISP != null) {
            try {
                JSONObject jo = new JSONObject(jsonISP);
                Log.v(TAG,jo.toString());
                return jo.getString("isp");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }


}
