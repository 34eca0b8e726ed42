/*
 * Checks the home screen's settings tab against a fresh stub server, with a user stored in
 * preferences before each test. The profile texts are checked against what setUp stored. The
 * company and department are the fixed values TestSupport.storeUser writes, whatever name is
 * passed. The two tests split on the same tap of the voice entry. With no picture file and no
 * voice registration, it leads through a dialog to VoiceRegAct. With a stored JPEG and voice steps
 * 4 and 5 registered at the server, it goes straight to VoiceVerifyAct.
 */
package com.elvetia.attendance;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvetia.attendance.act.HomeAct;
import com.elvetia.attendance.act.VoiceRegAct;
import com.elvetia.attendance.act.VoiceVerifyAct;
import com.elvetia.attendance.util.AppPaths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static com.elvetia.attendance.HomeTabTest.text;
import static org.junit.Assert.assertEquals;

/** The home screen's settings tab: profile, version, head picture, the voice entry. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    /**
     * The rule starts a StubServer before each test and points the "elvetia.server" property at
     * it. It also resets the app's static fields and grants permissions, then stops the server
     * after the test.
     */
    @Rule
    public final TestSupport.Stub stub = new TestSupport.Stub();

    @Before
    public void setUp() throws Exception {
        TestSupport.storeUser(TestSupport.STAFF, "张伟");
    }

    @Test
    public void showsProfileVersionDefaultPictureAndOffersVoiceRegistration() throws Exception {
        HomeAct home = TestSupport.openSettings();
        assertEquals("张伟", text(home, R.id.fragment_setting_tv_name));
        assertEquals("示例科技有限公司", text(home, R.id.fragment_setting_tv_company));
        assertEquals("研发部", text(home, R.id.fragment_setting_tv_depart));
        assertEquals("1.0", text(home, R.id.fragment_setting_tv_version));
        // The width tells the default picture from a stored one: 64 here, against the 80 x 80 file
        // written in the other test.
        assertEquals(64, headPicture(home).getWidth()); // the app icon

        home.findViewById(R.id.fragment_setting_tv_attendance_speaker).performClick();
        // A one-element array lets the lambda below store the dialog it finds, since a captured
        // local must be effectively final.
        Dialog[] dialog = new Dialog[1];
        // Polls for up to 5 s, idling the main looper between checks, and also requires the title
        // view so the cast below reads a dialog with that layout.
        TestSupport.waitFor(() -> (dialog[0] = ShadowDialog.getLatestDialog()) != null
                && dialog[0].findViewById(R.id.layout_dialog_small_tv_title) != null, 5000);
        assertEquals("声纹未注册", ((TextView) dialog[0].findViewById(R.id.layout_dialog_small_tv_title)).getText().toString());
        dialog[0].findViewById(R.id.layout_dialog_small_tv_ok).performClick();
        // nextStarted pops the next Intent the shadow application recorded, so each call consumes
        // one started activity.
        Intent next = TestSupport.nextStarted();
        assertEquals(VoiceRegAct.class.getName(), next.getComponent().getClassName());
        assertEquals(TestSupport.STAFF, next.getStringExtra("phone"));
    }

    @Test
    public void storedPictureIsShownAndRegisteredVoiceOpensVoiceAttendance() throws Exception {
        Bitmap picture = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        // The file is written before openSettings builds the activity, so the tab can find it
        // during setup; an 80 x 80 JPEG keeps its size after compression.
        try (FileOutputStream out = new FileOutputStream(AppPaths.headImagePath)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Steps 4 and 5 are the voice steps of registerAtServer, so the server counts this phone's
        // voice as registered.
        TestSupport.registerAtServer(stub.server, TestSupport.STAFF, 4, 5);
        HomeAct home = TestSupport.openSettings();
        assertEquals(80, headPicture(home).getWidth());

        home.findViewById(R.id.fragment_setting_tv_attendance_speaker).performClick();
        Intent[] next = new Intent[1];
        // No dialog is expected here; the test polls for a started activity instead of reading it
        // once, so the start need not happen within the click.
        TestSupport.waitFor(() -> (next[0] = TestSupport.nextStarted()) != null, 5000);
        assertEquals(VoiceVerifyAct.class.getName(), next[0].getComponent().getClassName());
        // The verify screen gets the phone under the "name" extra, while the registration screen
        // above got it under "phone".
        assertEquals(TestSupport.STAFF, next[0].getStringExtra("name"));
    }

    /**
     * The casts expect an ImageView holding a BitmapDrawable; any other drawable makes the test
     * fail with a ClassCastException.
     */
    private static Bitmap headPicture(HomeAct home) {
        return ((BitmapDrawable) ((ImageView) home.findViewById(R.id.fragment_setting_iv_head)).getDrawable()).getBitmap();
    }
}
