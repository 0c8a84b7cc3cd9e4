/*
 * Shows the device's public IP, ISP name, local IPv4 address and default gateway in four text
 * views. onCreate starts two background tasks that fill the public IP and ISP views, and it reads
 * the local address and gateway directly from ConnectivityManager and WifiManager. Every
 * touch-down repeats all four lookups through onDown. The public IP and ISP texts are saved in
 * onSaveInstanceState and put back in onCreate, so after a configuration change the old values
 * stay on screen until the new tasks post their results.
 */
package ua.com.weldemex.ispdetector;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;

import java.net.Inet4Address;
import java.util.Locale;

import ua.com.weldemex.ispdetector.helpers.getISPHandler;
import ua.com.weldemex.ispdetector.helpers.getIpHelper;

public class MainActivity extends AppCompatActivity  implements
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener{


    /**
     * Passes raw touch events from onTouchEvent to this activity's gesture callbacks; only onDown
     * does any work.
     */
    private GestureDetectorCompat mDetector;
    private TextView mTextLocalIP;
    private TextView mTextGateway;
    private TextView mTextIP;
    private TextView mTextISP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Instantiate the gesture detector with this
        // activity as its GestureDetector.OnGestureListener
        mDetector = new GestureDetectorCompat(this,this);
        // Set the gesture detector as the double tap
        // listener.
        mDetector.setOnDoubleTapListener(this);

        mTextIP=findViewById(R.id.tvpublicip);
        mTextISP=findViewById(R.id.tvisp);
        // Each task is handed the view it updates when its network call finishes; the progress bar
        // goes to the ISP task, which hides it when its result arrives.
        new getIpHelper(mTextIP).execute();
        new getISPHandler(mTextISP, findViewById(R.id.progressBar)).execute();


        mTextLocalIP=findViewById(R.id.tvlocalip);
        mTextGateway=findViewById(R.id.tvgateway);

        // This runs after the tasks have started, so the saved texts (or '..' when a key is
        // missing) stay visible until fresh results replace them.
        if(savedInstanceState != null) {
            mTextIP.setText(savedInstanceState.getString("IP","..") );
            mTextISP.setText(savedInstanceState.getString("ISP","..") );
        }

        // When there is no Wi-Fi service, the local IP and gateway are skipped at startup, and
        // their views keep the layout text until the first touch.
        if( getApplicationContext().getSystemService(Context.WIFI_SERVICE) != null ){
            mTextGateway.setText(getGWInfo());
            mTextLocalIP.setText(getIPsInfo());
        }

    }

    public String getIPsInfo(){
        ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // no active network (e.g. airplane mode)
        if (connManager.getActiveNetworkInfo() == null) {
            return "..";
        }

        if (connManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
            DhcpInfo info = wifiMan.getDhcpInfo();
            return  format_ipaddr(info.ipAddress);
        }
        else {
            Log.i("myNetworkType: ", connManager.getActiveNetworkInfo().getTypeName());

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                return "..";
            else {
                // getLinkProperties can return null for a network that is no longer known, hence
                // the check before iterating.
                LinkProperties properties = connManager.getLinkProperties(connManager.getActiveNetwork());
                if (properties != null)
                    for (LinkAddress address : properties.getLinkAddresses())
                        if (address.getAddress() instanceof Inet4Address)
                            return address.toString();
                return "..";
            }
        }
    }

    /**
     * Follows the same branches as getIPsInfo, but for the default gateway: the DHCP gateway on
     * Wi-Fi, otherwise the first default route whose gateway is IPv4.
     */
    public String getGWInfo(){
        ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // no active network (e.g. airplane mode)
        if (connManager.getActiveNetworkInfo() == null) {
            return "..";
        }

        if (connManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
            DhcpInfo info = wifiMan.getDhcpInfo();
            return  format_ipaddr(info.gateway);
        }
        else {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                return "..";
            else {
                LinkProperties properties = connManager.getLinkProperties(connManager.getActiveNetwork());
                if (properties == null)
                    return "..";
                Log.i("routes ", properties.getRoutes().toString());
                for (RouteInfo route : properties.getRoutes())
                    if (route.isDefaultRoute() && route.getGateway() instanceof Inet4Address)
                        return route.toString().replace("0.0.0.0/0 -> ","");
                return "..";
            }
        }
    }

    // Save values
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
            // Saved so that onCreate can restore the public IP and ISP without waiting for the
            // network.
            savedInstanceState.putString("IP", mTextIP.getText().toString() );
            savedInstanceState.putString("ISP",mTextISP.getText().toString() );
    }


    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Every touch goes to the detector first; super only receives the events that the detector
        // does not report as handled.
        if (this.mDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // A new task is created on each touch because an AsyncTask instance can be executed only
        // once. The progress bar shown here is hidden by getISPHandler when its result arrives.
        new getIpHelper(findViewById(R.id.tvpublicip)).execute();
        new getISPHandler(findViewById(R.id.tvisp), findViewById(R.id.progressBar)).execute();
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        mTextLocalIP.setText(getIPsInfo());
        mTextGateway.setText(getGWInfo());
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }


    // Formats a little-endian int IPv4 address as dotted decimal
    public static String format_ipaddr(int ipaddr) {
        try {
            return String.format(
                    Locale.getDefault(),
                    "%d.%d.%d.%d",
                    (ipaddr & 0xff),
                    (ipaddr >> 8 & 0xff),
                    (ipaddr >> 16 & 0xff),
                    (ipaddr >> 24 & 0xff));
        }
        catch (Exception e){
            return "0.0.0.0";
        }
    }

}
