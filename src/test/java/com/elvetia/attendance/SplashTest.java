/*
 * Follows the app's start: FlashAct, after 2 s of main-looper time, starts LoginAct and finishes
 * itself. The login screen shows the version label. Once a user is stored, a freshly launched
 * LoginAct forwards to HomeAct and finishes. Both transitions are read from the shadow
 * application's queue of started Intents.
 */
package com.elvetia.attendance;

import android.content.Intent;
import android.widget.TextView;

import com.elvetia.attendance.act.FlashAct;
import com.elvetia.attendance.act.HomeAct;
import com.elvetia.attendance.act.LoginAct;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The splash fades for 2 s into the login screen, which goes home for a stored user. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Rule
    public final TestSupport.Stub stub = new TestSupport.Stub();

    @Test
    public void splashOpensLoginWithVersionAndStoredUserGoesHome() throws Exception {
        FlashAct flash = Robolectric.buildActivity(FlashAct.class).setup().get();
        // Moves the looper clock on by the 2 s the splash lasts, so its delayed start runs with no
        // real waiting.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        Intent next = TestSupport.nextStarted();
        assertEquals(LoginAct.class.getName(), next.getComponent().getClassName());
        assertTrue(flash.isFinishing());
        LoginAct login = (LoginAct) TestSupport.launch(next);
        assertEquals("V 1.0", ((TextView) login.findViewById(R.id.act_login_tv_version)).getText().toString());

        // The user is stored only now, so the first login screen above had no user and stayed on
        // login.
        TestSupport.storeUser(TestSupport.STAFF, "张伟");
        // A new LoginAct instance is needed because the first one has already been created with no
        // stored user.
        LoginAct again = (LoginAct) TestSupport.launch(new Intent(login, LoginAct.class));
        assertEquals(HomeAct.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
