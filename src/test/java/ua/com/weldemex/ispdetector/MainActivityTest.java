/*
 * Drives MainActivity under Robolectric with faked network state and checks what its views show.
 * Each test sets up the Wi-Fi lease or the link properties before it launches the activity,
 * because the readings asserted are the ones taken at launch or on a touch. AsyncTask work goes to
 * a paused executor, so the public-IP and ISP lookups stay queued until finishLookups runs them.
 * Tests that never call finishLookups see only the local readings.
 */
package ua.com.weldemex.ispdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tools.ToolsServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final PausedExecutorService lookups = new PausedExecutorService();
    private HttpsServer server;

    @Before
    public void holdLookups() {
        // Installed before each test so that the AsyncTasks started at launch land in the paused
        // executor instead of running at once.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
    }

    @After
    public void stopServer() {
        // The server holds port 443, so if it stayed up the next test's ToolsServer.start would
        // fail to bind.
        if (server != null) server.stop(0);
    }

    /** The host's part: a Wi-Fi network whose DHCP lease gives these little-endian addresses. */
    static void onWifi(int ipAddress, int gateway) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo info = new DhcpInfo();
        info.ipAddress = ipAddress;
        info.gateway = gateway;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(info);
    }

    /** Runs the queued lookups off the main thread, then delivers their results. */
    static void finishLookups(PausedExecutorService lookups) {
        // runAll runs doInBackground on this thread. onPostExecute is posted to the main looper
        // and runs only when the looper is idled, so both calls are needed before the views
        // change.
        lookups.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch below the action bar. */
    static void touch(MainActivity activity) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int progress(MainActivity activity) {
        return activity.findViewById(R.id.progressBar).getVisibility();
    }

    @Test
    public void wifiShowsDhcpAddressAndGateway() {
        onWifi(0x1701A8C0, 0x0101A8C0);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("192.168.1.23", text(activity, R.id.tvlocalip));
        assertEquals("192.168.1.1", text(activity, R.id.tvgateway));
    }

    @Test
    public void otherNetworkShowsIpv4AddressAndDefaultRoute() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress("2001:db8::40/64"));
        properties.addLinkAddress(new LinkAddress("10.20.30.40/24"));
        properties.addRoute(new RouteInfo(new IpPrefix("10.20.30.0/24"), InetAddress.getByName("10.20.30.2")));
        properties.addRoute(new RouteInfo(new IpPrefix("::/0"), InetAddress.getByName("2001:db8::1")));
        properties.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("10.20.30.1")));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), properties);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The address keeps its prefix length, as LinkAddress prints it, while the gateway is
        // matched only by its start because more text may follow it.
        assertEquals("10.20.30.40/24", text(activity, R.id.tvlocalip));
        assertTrue(text(activity, R.id.tvgateway).startsWith("10.20.30.1"));
    }

    @Test
    public void unreadableNetworkShowsPlaceholders() {
        // Robolectric's default active network has no link properties.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("..", text(activity, R.id.tvlocalip));
        assertEquals("..", text(activity, R.id.tvgateway));

        // A fresh activity is launched because the first one has already taken its readings.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("..", text(activity, R.id.tvlocalip));
        assertEquals("..", text(activity, R.id.tvgateway));
    }

    @Test
    public void touchRefreshesReadingsAndShowsProgress() {
        onWifi(0x1701A8C0, 0x0101A8C0);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The bar is hidden first, so if it is visible afterwards the touch must have shown it.
        activity.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        onWifi(0x0A02000A, 0x0102000A);
        touch(activity);
        assertEquals("10.0.2.10", text(activity, R.id.tvlocalip));
        assertEquals("10.0.2.1", text(activity, R.id.tvgateway));
        assertEquals(View.VISIBLE, progress(activity));
    }

    @Test
    public void recreationShowsSavedPublicIpAndIsp() {
        onWifi(0x1701A8C0, 0x0101A8C0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((TextView) controller.get().findViewById(R.id.tvpublicip)).setText("203.0.113.9");
        ((TextView) controller.get().findViewById(R.id.tvisp)).setText("Example ISP");
        // No lookup runs in this test, so the values can only reach the new instance from the
        // first one's views.
        MainActivity activity = controller.recreate().get();
        assertEquals("203.0.113.9", text(activity, R.id.tvpublicip));
        assertEquals("Example ISP", text(activity, R.id.tvisp));
    }

    private MainActivity startedAndLookedUp() {
        onWifi(0x1701A8C0, 0x0101A8C0);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        finishLookups(lookups);
        return activity;
    }

    @Test
    public void lookupsShowPublicIpAndIspFromServer() throws Exception {
        server = ToolsServer.start(List.of("10.0.0.0/8 Other", "127.0.0.0/8 Loopback Telecom"));
        MainActivity activity = startedAndLookedUp();
        assertEquals("127.0.0.1", text(activity, R.id.tvpublicip));
        assertEquals("Loopback Telecom", text(activity, R.id.tvisp));
        assertEquals(View.INVISIBLE, progress(activity));
    }

    @Test
    public void addressInNoRangeShowsUnknownAndReportsIt() throws Exception {
        server = ToolsServer.start(List.of("10.0.0.0/8 Other"));
        MainActivity activity = startedAndLookedUp();
        assertEquals("unknown", text(activity, R.id.tvisp));
        // Here Crashlytics writes each report under its own tag, so this checks that the "unknown"
        // answer was reported.
        assertFalse(ShadowLog.getLogsForTag("Crashlytics").isEmpty());
    }

    @Test
    public void serverDownClearsIspAndShowsNoAddress() {
        MainActivity activity = startedAndLookedUp();
        assertEquals("0.0.0.0", text(activity, R.id.tvpublicip));
        assertEquals("", text(activity, R.id.tvisp));
        assertEquals(View.INVISIBLE, progress(activity));
    }
}
