/*
 * Adapts an RxJava Observer to a ResponseCallback: each onNext value goes to onSuccess, an error's
 * message is logged and the error is passed to onFailure, and completion does nothing; callback is
 * used without a null check.
 */
package com.elvetia.lib.network;

import com.elvetia.lib.util.Logger;

import rx.Observer;

public class ResponseObserver<T> implements Observer<T> {
    private ResponseCallback<T> callback;

    public ResponseObserver(ResponseCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        Logger.error(e.getMessage());
        callback.onFailure(e);
    }

    @Override
    public void onNext(T t) {
        Logger.debug("onResponse:");
        callback.onSuccess(t);
    }
}
