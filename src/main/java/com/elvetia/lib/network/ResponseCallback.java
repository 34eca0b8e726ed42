/*
 * Receives either the decoded response of type T or the Throwable that ended the request.
 */
package com.elvetia.lib.network;

public interface ResponseCallback<T> {
    void onSuccess(T response);

    void onFailure(Throwable t);
}
