/*
 * Shows a splash image fading from 30% to full opacity over two seconds, then opens LoginAct; back
 * presses go to the shared back-press helper.
 */
package com.elvetia.attendance.act;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.elvetia.attendance.R;
import com.elvetia.attendance.util.AppUtils;
import com.elvetia.attendance.util.IntentUtils;

public class FlashAct extends BaseActivity {
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (statusBarTint != null) {
            statusBarTint.setTintEnabled(false);
        }
        // Clears the window background drawable, so only the layout paints the screen.
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.act_flash);
        AlphaAnimation start = new AlphaAnimation(0.3f, 1.0f);
        ImageView ivBg = findViewById(R.id.act_flash_iv_bg);
        start.setAnimationListener(new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //动画执行完成跳转界面
                IntentUtils.startActivityFinish(context, LoginAct.class, true);
            }
        });
        start.setDuration(2000);
        ivBg.startAnimation(start);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_flash;
    }

    /**
     * Returns false without calling super, so the base Activity's back handling is not started
     * here and AppUtils.handleBackPress decides alone.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        if (keycode == KeyEvent.KEYCODE_BACK) {
            AppUtils.handleBackPress(this);
        }
        return false;
    }
}
