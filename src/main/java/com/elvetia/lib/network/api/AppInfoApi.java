/*
 * Retrofit GET to check that sends each map entry as a query parameter and emits an AppInfoBean.
 */
package com.elvetia.lib.network.api;

import com.elvetia.lib.network.model.AppInfoBean;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface AppInfoApi {

  @GET("check")
  Observable<AppInfoBean> getAppInfo(@QueryMap Map<String, String> params);
}
