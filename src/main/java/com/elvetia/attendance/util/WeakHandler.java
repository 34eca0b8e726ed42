/*
 * Handler base that holds its target only through a WeakReference, so pending messages do not keep
 * the target alive; once the target has been collected, messages are dropped instead of reaching
 * handleWeakMessage.
 */
package com.elvetia.attendance.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
    private WeakReference<T> ref;

    public WeakHandler(T ref) {
        this.ref = new WeakReference<>(ref);
    }

    @Override
    public void handleMessage(Message msg) {
        T t = ref.get();
        if (t == null) {
            return;
        }
        handleWeakMessage(t, msg);
    }

    protected abstract void handleWeakMessage(T t, Message msg);
}
