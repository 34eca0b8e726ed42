/*
 * Robolectric tests of phone login. A number registered at the stub server must start
 * ComplexVerifyAct with the name and code extras and store the profile in PreferenceHelper.
 * Invalid, unregistered and unlisted numbers only produce toasts. When permissions are denied, the
 * screen asks for them through the permission library's PermissionActivity before any phone check
 * runs, and the check goes on once they are granted.
 */
package com.elvetia.attendance;

import android.content.Intent;
import android.widget.EditText;

import com.elvetia.attendance.act.ComplexVerifyAct;
import com.elvetia.attendance.act.LoginAct;
import com.elvetia.attendance.util.AppPaths;
import com.elvetia.attendance.util.PreferenceHelper;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in by phone from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Each test gets its own stub server answering the login calls.
     */
    @Rule
    public final TestSupport.Stub stub = new TestSupport.Stub();

    @Test
    public void registeredEmployeeGoesToCompoundLoginWithProfileStored() throws Exception {
        // Registers the staff phone so the login is accepted.
        TestSupport.registerAtServer(stub.server, TestSupport.STAFF, 1, 2, 3);
        LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
        ((EditText) login.findViewById(R.id.act_login_et_phone)).setText(TestSupport.STAFF);
        login.findViewById(R.id.act_login_btn_login).performClick();
        Intent[] next = new Intent[1];
        // The server reply is asynchronous, so the started intent is polled for up to 5 s.
        TestSupport.waitFor(() -> (next[0] = TestSupport.nextStarted()) != null, 5000);

        assertEquals(ComplexVerifyAct.class.getName(), next[0].getComponent().getClassName());
        assertEquals("张伟", next[0].getStringExtra("name"));
        assertEquals("0", next[0].getStringExtra("code"));
        // The profile fields are stored before the next screen starts.
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        assertEquals(TestSupport.STAFF, prefs.getString("phone"));
        assertEquals("示例科技有限公司", prefs.getString("company"));
        assertEquals("研发部", prefs.getString("depart"));
        assertEquals("1", prefs.getString("flag"));
    }

    @Test
    public void invalidNumberAndUnregisteredNumberOnlyToast() throws Exception {
        LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
        EditText phone = login.findViewById(R.id.act_login_et_phone);
        // Five digits fail the local check; the toast is asserted right after the click, without
        // waiting.
        phone.setText("12345");
        login.findViewById(R.id.act_login_btn_login).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        // Listed but never registered: the server's message.
        phone.setText("13800138002");
        login.findViewById(R.id.act_login_btn_login).performClick();
        // A listed but unregistered number gets the server's refusal as a toast.
        TestSupport.waitFor(() -> "该用户未注册，请先注册".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // Not in the directory at all.
        phone.setText(TestSupport.UNLISTED);
        login.findViewById(R.id.act_login_btn_login).performClick();
        // An unlisted number gets a different server message.
        TestSupport.waitFor(() -> "该手机号未登记".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // None of the three attempts started a screen or stored a company.
        assertNull(TestSupport.nextStarted());
        assertTrue(PreferenceHelper.getInstance().getString("company").isEmpty());
    }

    @Test
    public void missingPermissionsAreAskedForBeforeThePhoneCheck() throws Exception {
        // Denies the app's permission list so both asks below happen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(AppPaths.permissions);
        LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
        // Asked for at the screen's start, and again at the login button.
        assertEquals(PermissionActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        ((EditText) login.findViewById(R.id.act_login_et_phone)).setText("13800138002");
        // The login button asks again before checking the phone.
        login.findViewById(R.id.act_login_btn_login).performClick();
        Intent ask = TestSupport.nextStarted();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        // The ask carries the full permission list under the library's input-permissions extra.
        assertEquals(Arrays.asList(AppPaths.permissions), Arrays.asList(ask.getStringArrayExtra("KEY_INPUT_PERMISSIONS")));
        // No toast yet, so the phone check has not run.
        assertNull(ShadowToast.getTextOfLatestToast());

        // The user allows them: the phone check goes on.
        PermissionActivity dialog = (PermissionActivity) TestSupport.launch(ask);
        // Grants in the shadow app first, so the library sees them as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppPaths.permissions);
        // A zeroed array means every entry is PackageManager.PERMISSION_GRANTED, whose value is 0.
        int[] granted = new int[AppPaths.permissions.length];
        // Answers the dialog's last request with its own request code.
        dialog.onRequestPermissionsResult(shadowOf(dialog).getLastRequestedPermission().requestCode, AppPaths.permissions, granted);
        // Once granted, the pending check runs and the listed but unregistered number gets the
        // server's message.
        TestSupport.waitFor(() -> "该用户未注册，请先注册".equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

}
