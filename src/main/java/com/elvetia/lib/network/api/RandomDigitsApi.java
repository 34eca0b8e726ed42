/*
 * Retrofit GET to info/digits with user_name and num as query parameters; it returns a Call rather
 * than an Observable, so callers execute or enqueue it.
 */
package com.elvetia.lib.network.api;

import com.elvetia.lib.network.model.RandomDigitsBean;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * <p>描述：随机数</p>
 */

public interface RandomDigitsApi {

  @GET("info/digits") Call<RandomDigitsBean> getRandomDigits(@Query("user_name") String user_name,
      @Query("num") String num);
}
