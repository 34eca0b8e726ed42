// Stand-in for Umeng's online-config agent, without a server: the parameters are the entries of
// the app's SharedPreferences file "umeng_online_config".
package com.umeng.onlineconfig;

import android.content.Context;

public class OnlineConfigAgent {
    private static final OnlineConfigAgent INSTANCE = new OnlineConfigAgent();

    public static OnlineConfigAgent getInstance() {
        return INSTANCE;
    }

    public void updateOnlineConfig(Context context) {
    }

    public void setDebugMode(boolean debug) {
    }

    public String getConfigParams(Context context, String key) {
        return context.getSharedPreferences("umeng_online_config", Context.MODE_PRIVATE).getString(key, "");
    }
}
