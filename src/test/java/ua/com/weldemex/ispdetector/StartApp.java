/*
 * Runs the app once through launch, the lookups and a touch against ToolsServer, printing the four
 * readings and the progress bar after each step. It reuses MainActivityTest's helpers, and the
 * lookups run only when finishLookups is called, so each print shows the screen between those
 * steps.
 */
package ua.com.weldemex.ispdetector;

import static ua.com.weldemex.ispdetector.MainActivityTest.finishLookups;
import static ua.com.weldemex.ispdetector.MainActivityTest.onWifi;
import static ua.com.weldemex.ispdetector.MainActivityTest.touch;

import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tools.ToolsServer;

/** Starts the app on a Wi-Fi phone with the tools server's stand-in, and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The path of the range file is resolved against the working directory the test runs in.
        HttpsServer server = ToolsServer.start(Files.readAllLines(Paths.get("stubs/isp-ranges.txt")));
        PausedExecutorService lookups = new PausedExecutorService();
        // This must be set before setupActivity, or the lookups started at launch would run on the
        // normal AsyncTask executor instead of waiting for finishLookups.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        onWifi(0x1701A8C0, 0x0101A8C0);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        print(activity, "started");
        finishLookups(lookups);
        print(activity, "lookups done");
        // The lease changes before the touch, so the next print shows whether the touch read it
        // again.
        onWifi(0x0A02000A, 0x0102000A);
        touch(activity);
        print(activity, "touched (Wi-Fi now 10.0.2.10)");
        finishLookups(lookups);
        print(activity, "lookups done");
        server.stop(0);
    }

    private static void print(MainActivity activity, String when) {
        System.out.println("== " + when);
        // The readings are printed under their resource entry names, in this fixed order, so the
        // blocks line up from step to step.
        for (int id : new int[] {R.id.tvpublicip, R.id.tvisp, R.id.tvlocalip, R.id.tvgateway}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        }
        System.out.println("progressBar: "
                + (activity.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
