package com.elvetia.attendance;

import android.content.Intent;
import android.widget.EditText;

import com.elvetia.attendance.act.ComplexVerifyAct;
import com.elvetia.attendance.act.LoginAct;
import com.elvetia.attendance.util.AppPaths;
import com.elvetia.attendance.util.PreferenceHelper;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: logging in by phone from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registeredEmployeeGoesToCompoundLoginWithProfileStored() throws Exception {
        registerAtServer(server, TestSupport.STAFF, 1, 2, 3);
        LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
        ((EditText) login.findViewById(R.id.act_login_et_phone)).setText(TestSupport.STAFF);
        login.findViewById(R.id.act_login_btn_login).performClick();
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = TestSupport.nextStarted()) != null, 5000);

        assertEquals(ComplexVerifyAct.class.getName(), next[0].getComponent().getClassName());
        assertEquals("张伟", next[0].getStringExtra("name"));
        assertEquals("0", next[0].getStringExtra("code"));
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
        phone.setText("12345");
        login.findViewById(R.id.act_login_btn_login).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        // Listed but never registered: the server's message.
        phone.setText("13800138002");
        login.findViewById(R.id.act_login_btn_login).performClick();
        TestSupport.waitFor(() -> "该用户未注册，请先注册".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // Not in the directory at all.
        phone.setText(TestSupport.UNLISTED);
        login.findViewById(R.id.act_login_btn_login).performClick();
        TestSupport.waitFor(() -> "该手机号未登记".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertNull(TestSupport.nextStarted());
        assertTrue(PreferenceHelper.getInstance().getString("company").isEmpty());
    }

    @Test
    public void missingPermissionsAreAskedForBeforeThePhoneCheck() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(AppPaths.permissions);
        LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
        // Asked for at the screen's start, and again at the login button.
        assertEquals(PermissionActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        ((EditText) login.findViewById(R.id.act_login_et_phone)).setText("13800138002");
        login.findViewById(R.id.act_login_btn_login).performClick();
        Intent ask = TestSupport.nextStarted();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(Arrays.asList(AppPaths.permissions), Arrays.asList(ask.getStringArrayExtra("KEY_INPUT_PERMISSIONS")));
        assertNull(ShadowToast.getTextOfLatestToast());

        // The user allows them: the phone check goes on.
        PermissionActivity dialog = (PermissionActivity) TestSupport.launch(ask);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppPaths.permissions);
        int[] granted = new int[AppPaths.permissions.length];
        dialog.onRequestPermissionsResult(shadowOf(dialog).getLastRequestedPermission().requestCode, AppPaths.permissions, granted);
        TestSupport.waitFor(() -> "该用户未注册，请先注册".equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /** Prepares server state only: registration steps (1..3 compound, 4..5 voice) with issued digits. */
    static void registerAtServer(StubServer server, String phone, int... steps) throws IOException {
        OkHttpClient http = new OkHttpClient();
        String base = "http://127.0.0.1:" + server.port();
        for (int step : steps) {
            String digits;
            try (Response r = http.newCall(new Request.Builder()
                    .url(base + "/compound_auth/v1/info/digits?num=1&user_name=" + phone).build()).execute()) {
                String body = r.body().string();
                digits = body.replaceAll("(?s).*\"digits\":\\[\"(\\d{8})\".*", "$1");
            }
            RequestBody bin = RequestBody.create(MediaType.parse("application/octet-stream"), new byte[]{1, 2, 3});
            MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("phone", phone).addFormDataPart("step", String.valueOf(step))
                    .addFormDataPart("face_info", "{}").addFormDataPart("content", digits)
                    .addFormDataPart("image", "f.jpg", bin).addFormDataPart("speech", "s.spx", bin).build();
            try (Response r = http.newCall(new Request.Builder().url(base + "/attendance/v1/regist").post(body).build()).execute()) {
                assertTrue(r.body().string().contains("\"code\":\"0\""));
            }
        }
    }
}
