/*
 * Robolectric tests of the settings head picture, driven through the popup that the head image
 * opens. The choose helper clicks a popup item and returns the intent the fragment started for
 * result. Each test then feeds back a result: a gallery file URI or a camera bitmap in the data
 * extra. Success is checked as an 80 by 80 bitmap at AppPaths.headImagePath, which is also shown
 * in the ImageView. One test shows the stored picture being fetched again at login, and another
 * shows a refused upload leaving no file.
 */
package com.elvetia.attendance;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.elvetia.attendance.act.HomeAct;
import com.elvetia.attendance.act.LoginAct;
import com.elvetia.attendance.fragments.SettingFragment;
import com.elvetia.attendance.util.AppPaths;
import com.elvetia.attendance.util.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings head picture is picked, cropped to 80 px, uploaded, shown and stored. */
@RunWith(RobolectricTestRunner.class)
public class HeadPictureTest {
    /**
     * Gives each test its own stub server, which accepts or refuses the upload.
     */
    @Rule
    public final TestSupport.Stub stub = new TestSupport.Stub();

    @Test
    public void galleryPictureIsCroppedUploadedShownAndStored() throws Exception {
        TestSupport.storeUser(TestSupport.STAFF, "张伟");
        // Starts HomeAct showing the settings tab for the stored user.
        HomeAct home = TestSupport.openSettings();
        // The first popup item is expected to start a gallery pick.
        Intent pick = choose(home, R.id.layout_bottom_select_dialog_tv_1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Writes a 400 by 200 PNG to the cache dir so the pick result can point at a real file.
        File photo = new File(home.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture(400, 200).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the gallery result as a file URI, as a picker would return it.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The success toast appears only after the upload's reply, so it is polled for up to 5 s.
        TestSupport.waitFor(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()), 5000);

        // The 400 by 200 source comes back as an 80 by 80 square, so it was cropped as well as
        // scaled.
        Bitmap stored = BitmapFactory.decodeFile(AppPaths.headImagePath);
        assertEquals(80, stored.getWidth());
        assertEquals(80, stored.getHeight());
        // The head ImageView shows the processed 80 px bitmap, not the 400 px source.
        Bitmap shown = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.fragment_setting_iv_head)).getDrawable()).getBitmap();
        assertEquals(80, shown.getWidth());
    }

    @Test
    public void cameraPictureComesBackFromTheServerAtNextLogin() throws Exception {
        TestSupport.storeUser(TestSupport.STAFF, "张伟");
        HomeAct home = TestSupport.openSettings();
        // The second popup item starts a camera capture.
        Intent capture = choose(home, R.id.layout_bottom_select_dialog_tv_2);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera returns its picture as a Bitmap in the data extra, here 120 by 160.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture(120, 160)));
        // Waits until the processed picture has been written locally.
        TestSupport.waitFor(() -> new File(AppPaths.headImagePath).isFile(), 5000);

        // A new phone: nothing stored; the server knows the user, registered elsewhere.
        PreferenceHelper.getInstance().clear();
        // Asserting the delete proves the file existed and is gone, so a file found later can only
        // come from the login.
        assertTrue(new File(AppPaths.headImagePath).delete());
        // Registration makes the login go through, which brings the picture back from the server.
        TestSupport.registerAtServer(stub.server, TestSupport.STAFF, 1, 2, 3);
        LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
        ((EditText) login.findViewById(R.id.act_login_et_phone)).setText(TestSupport.STAFF);
        login.findViewById(R.id.act_login_btn_login).performClick();
        // The login fetches the head picture and writes it at the same path.
        TestSupport.waitFor(() -> new File(AppPaths.headImagePath).isFile(), 5000);
        Bitmap restored = BitmapFactory.decodeFile(AppPaths.headImagePath);
        // The restored picture is again 80 by 80.
        assertEquals(80, restored.getWidth());
        assertEquals(80, restored.getHeight());
    }

    @Test
    public void refusedUploadShowsTheServerMessageAndKeepsNothing() throws Exception {
        // An unlisted phone makes the server refuse the upload.
        TestSupport.storeUser(TestSupport.UNLISTED, "访客");
        HomeAct home = TestSupport.openSettings();
        Intent capture = choose(home, R.id.layout_bottom_select_dialog_tv_2);
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture(80, 80)));
        // The toast carries the server's refusal text.
        TestSupport.waitFor(() -> "该手机号未登记，无法上传头像".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // Nothing is written locally when the upload is refused.
        assertFalse(new File(AppPaths.headImagePath).exists());
    }

    /**
     * Clicks the head image, then reads the private headPopup field of the fragment tagged
     * SettingFrag by reflection. Clicking an item must close the popup. The intent the activity
     * started for result is returned; if nothing was started this throws a NullPointerException.
     */
    private Intent choose(HomeAct home, int item) throws Exception {
        home.findViewById(R.id.fragment_setting_iv_head).performClick();
        Field f = SettingFragment.class.getDeclaredField("headPopup");
        f.setAccessible(true);
        PopupWindow popup = (PopupWindow) f.get(home.getSupportFragmentManager().findFragmentByTag("SettingFrag"));
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(item).performClick();
        assertFalse(popup.isShowing());
        return shadowOf(home).getNextStartedActivityForResult().intent;
    }

    /**
     * A solid ARGB_8888 bitmap of the requested size, enough for the crop and size checks.
     */
    private static Bitmap picture(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        return b;
    }
}
