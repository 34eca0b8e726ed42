/*
 * Retrofit GET to phone_check with the phone query parameter, emitting a PhoneCheckBean
 * Observable.
 */
package com.elvetia.lib.network.api;

import com.elvetia.lib.network.model.PhoneCheckBean;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface PhoneCheckApi {

  @GET("phone_check")
  Observable<PhoneCheckBean> getPhoneCheck(@Query("phone") String phone);
}
