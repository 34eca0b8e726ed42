/*
 * Retrofit GET to detail with phone, from and to as query parameters, emitting an
 * AttendanceDetailBean through an RxJava Observable.
 */
package com.elvetia.lib.network.api;

import com.elvetia.lib.network.model.AttendanceDetailBean;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface AttendanceDetailApi {

  @GET("detail")
  Observable<AttendanceDetailBean> getAttendanceDetail(@Query("phone") String phone,
      @Query("from") String from, @Query("to") String to);
}
