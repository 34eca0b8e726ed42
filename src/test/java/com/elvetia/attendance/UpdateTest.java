/*
 * Checks the update offer: with the default stub data, LoginAct and then HomeAct each show an
 * update dialog. Its positive button queues a DownloadManager request for a screen-specific URL.
 * The download helper checks the request count as a running total, since the shadow download
 * manager keeps requests across both screens in one test. The second test restarts the stub with a
 * data file whose version line is 1 and expects no dialog at all.
 */
package com.elvetia.attendance;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.elvetia.attendance.act.HomeAct;
import com.elvetia.attendance.act.LoginAct;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A newer version at the update check offers the update, which goes to the download manager. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public final TestSupport.Stub stub = new TestSupport.Stub();

    @Test
    public void newerVersionOffersUpdateOnLoginAndHomeAndDownloadsIt() throws Exception {
        Robolectric.buildActivity(LoginAct.class).setup();
        // The login screen and the home screen are expected to download from different URLs.
        download(updateDialog(), "https://developer.example/static/app/attendance_android.apk", 1);

        // A stored user lets HomeAct be set up as a logged-in home screen.
        TestSupport.storeUser(TestSupport.STAFF, "张伟");
        Robolectric.buildActivity(HomeAct.class).setup();
        // The count is 2 because the login screen's request is still in the same download manager.
        download(updateDialog(), "https://downloads.example/static/app/attendance_android.apk", 2);
    }

    @Test
    public void sameVersionOffersNothing() throws Exception {
        // The rule's server is stopped and replaced; assigning stub.server lets the rule's after()
        // stop the new one.
        stub.server.stop();
        Path data = Files.createTempFile("employees", ".txt");
        Files.write(data, List.of("office,116.397428,39.909230,500", "version,1"));
        // The property and temp file exist only around StubServer.start, and both are removed in
        // finally so later tests get default data.
        System.setProperty("stubserver.data", data.toString());
        try {
            stub.server = StubServer.start(0);
        } finally {
            System.clearProperty("stubserver.data");
            Files.delete(data);
        }
        // startServer is not used here, so the app is pointed at the new port by hand.
        System.setProperty("elvetia.server", "http://127.0.0.1:" + stub.server.port());
        Robolectric.buildActivity(LoginAct.class).setup();
        // There is no condition to poll for an absent dialog, so a real sleep plus 1 s of looper
        // time gives the check time to answer.
        Thread.sleep(300); // lets the check's answer arrive
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static AlertDialog updateDialog() {
        // Also requires isShowing: the dismissed login dialog stays the latest one until the home
        // screen's dialog appears.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void download(AlertDialog dialog, String url, int requests) {
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        assertEquals("有新版版了，赶紧去更新吧", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        assertEquals(requests, shadow.getRequestCount());
        // Requests are indexed from 0, so index requests - 1 is the one just added.
        assertEquals(url, shadowOf(shadow.getRequest(requests - 1)).getUri().toString());
        // Dismissed so the next updateDialog call waits for a new dialog instead of returning this
        // one.
        dialog.dismiss();
    }
}
