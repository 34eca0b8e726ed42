/*
 * Drives RegAct through SMS sign-up against the stub server, which both handles code requests and
 * reports through /msg/sent the message it delivered. sentCode reads that report so a test can
 * type the real code. The tests cover the path from the login screen's register link to
 * UserInfoAct, the 60 s resend countdown, refusal of a phone already registered, and a gateway
 * reply without a status. The last test puts a TestSupport.front server before the stub so that a
 * single request gets a chosen reply.
 */
package com.elvetia.attendance;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import com.elvetia.attendance.act.LoginAct;
import com.elvetia.attendance.act.RegAct;
import com.elvetia.attendance.act.UserInfoAct;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sign up from the login screen's register link: SMS code, countdown, phone check. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    @Rule
    public final TestSupport.Stub stub = new TestSupport.Stub();

    @Test
    public void smsCodeThenUnregisteredPhoneShowsUserInfo() throws Exception {
        // setup() takes the activity through create, start and resume, so its views and click
        // handlers are ready.
        LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
        login.findViewById(R.id.act_login_btn_reg).performClick();
        // The register link's Intent is taken from the shadow queue and built into a live RegAct,
        // as the system would start it.
        RegAct reg = (RegAct) TestSupport.launch(TestSupport.nextStarted());
        EditText account = reg.findViewById(R.id.act_reg_et_account);
        EditText code = reg.findViewById(R.id.act_reg_et_verify_code);
        TextView getCode = reg.findViewById(R.id.act_reg_btn_get_verify);

        // "1234" is too short for a phone number, so the expected toast appears at once, with no
        // waiting for the network.
        account.setText("1234");
        getCode.performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        account.setText(TestSupport.STAFF);
        getCode.performClick();
        // The send goes over the network, so the test polls for the success toast rather than
        // checking right after the click.
        TestSupport.waitFor(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
        String sent = sentCode(TestSupport.STAFF);
        // Two hundred milliseconds of looper time let the countdown show its first tick before the
        // button is checked.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(getCode.getText().toString().endsWith("秒后重发"));
        assertFalse(getCode.isClickable());

        // Picks a six-digit value that is surely wrong: "222222" if the sent code is "111111",
        // otherwise "111111".
        code.setText(sent.equals("111111") ? "222222" : "111111");
        reg.findViewById(R.id.act_reg_btn_next).performClick();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        code.setText(sent);
        // The code is now right, but the phone differs from the one that received it, which is a
        // separate refusal.
        account.setText("13800138002");
        reg.findViewById(R.id.act_reg_btn_next).performClick();
        assertEquals("手机号与接收验证码的号码不一致", ShadowToast.getTextOfLatestToast());
        // After both refusals, nothing has been started.
        assertNull(TestSupport.nextStarted());

        // Putting the receiving phone back makes the code and number match, so the phone check can
        // pass.
        account.setText(TestSupport.STAFF);
        reg.findViewById(R.id.act_reg_btn_next).performClick();
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = TestSupport.nextStarted()) != null, 5000);
        UserInfoAct info = (UserInfoAct) TestSupport.launch(next[0]);
        // This test stores no user first, so these values reach UserInfoAct through the sign-up
        // flow and not through storeUser.
        assertEquals("张伟", text(info, R.id.layout_top_tv_title));
        assertEquals("手机：" + TestSupport.STAFF, text(info, R.id.act_user_info_tv_phone));
        assertEquals("公司：示例科技有限公司", text(info, R.id.act_user_info_tv_comp));
        assertEquals("部门：研发部", text(info, R.id.act_user_info_tv_depart));
    }

    @Test
    public void countdownRunsSixtySecondsThenCodeCanBeAskedAgain() throws Exception {
        RegAct reg = Robolectric.buildActivity(RegAct.class).setup().get();
        TextView getCode = reg.findViewById(R.id.act_reg_btn_get_verify);
        ((EditText) reg.findViewById(R.id.act_reg_et_account)).setText(TestSupport.STAFF);
        getCode.performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        // After 58 s of looper time the countdown still runs. Three more seconds bring the total
        // to 61 s, past the 60 s limit, so the button must be reset.
        ShadowLooper.idleMainLooper(58, TimeUnit.SECONDS);
        assertTrue(getCode.getText().toString().endsWith("秒后重发"));
        assertFalse(getCode.isClickable());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isClickable());
    }

    @Test
    public void alreadyRegisteredPhoneIsRefused() throws Exception {
        // Steps 1 to 3 are the compound registration steps, which make the phone count as
        // registered at the server.
        TestSupport.registerAtServer(stub.server, TestSupport.STAFF, 1, 2, 3);
        RegAct reg = Robolectric.buildActivity(RegAct.class).setup().get();
        ((EditText) reg.findViewById(R.id.act_reg_et_account)).setText(TestSupport.STAFF);
        reg.findViewById(R.id.act_reg_btn_get_verify).performClick();
        TestSupport.waitFor(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
        ((EditText) reg.findViewById(R.id.act_reg_et_verify_code)).setText(sentCode(TestSupport.STAFF));
        reg.findViewById(R.id.act_reg_btn_next).performClick();
        TestSupport.waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The refusal leaves the user on RegAct with no new activity.
        assertNull(TestSupport.nextStarted());
    }

    @Test
    public void gatewayErrorTextGivesTheButtonBack() throws Exception {
        // The gateway answers with a line of text and no status field.
        HttpServer gateway = TestSupport.front(stub.server, "/msg/send", 1, "account locked");
        // front also points "elvetia.server" at itself, so the app's requests go through it while
        // this test runs.
        try {
            RegAct reg = Robolectric.buildActivity(RegAct.class).setup().get();
            TextView getCode = reg.findViewById(R.id.act_reg_btn_get_verify);
            ((EditText) reg.findViewById(R.id.act_reg_et_account)).setText(TestSupport.STAFF);
            getCode.performClick();
            TestSupport.waitFor(() -> "验证码发送失败".equals(ShadowToast.getTextOfLatestToast()), 5000);
            // The button keeps its first text and stays clickable, so no countdown began after the
            // failed send.
            assertEquals("获取验证码", getCode.getText().toString());
            assertTrue(getCode.isClickable());
        } finally {
            // Stopped in finally so its port is freed even when an assertion fails; the rule stops
            // the stub separately.
            gateway.stop(0);
        }
    }

    /** What the SMS gateway delivered to the phone: the 6-digit code in the message. */
    private String sentCode(String phone) throws Exception {
        // Asks the stub directly on its own port, bypassing any front server, so the app never
        // sees this request.
        try (Response r = new OkHttpClient().newCall(new Request.Builder()
                .url("http://127.0.0.1:" + stub.server.port() + "/msg/sent?phone=" + phone).build()).execute()) {
            // Captures exactly six digits between the prefix and the full-width comma; if nothing
            // matches, assertTrue fails the test.
            Matcher m = Pattern.compile("验证码为:(\\d{6})，").matcher(r.body().string());
            assertTrue(m.find());
            return m.group(1);
        }
    }

    /**
     * Same helper as HomeTabTest.text, kept local here; the cast fails if the view is not a
     * TextView.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
