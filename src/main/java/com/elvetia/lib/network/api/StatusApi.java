/*
 * Retrofit GET to status that sends phone, longitude and latitude as string query parameters and
 * emits a BaseResponseBean.
 */
package com.elvetia.lib.network.api;

import com.elvetia.lib.network.model.BaseResponseBean;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface StatusApi {

  @GET("status")
  Observable<BaseResponseBean> getStatus(@Query("phone") String phone,
      @Query("longitude") String longitude, @Query("latitude") String latitude);
}
