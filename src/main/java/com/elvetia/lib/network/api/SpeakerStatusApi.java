/*
 * Retrofit GET to speaker_check with the phone query parameter, emitting a SpeakerStatusCheckBean
 * Observable.
 */
package com.elvetia.lib.network.api;

import com.elvetia.lib.network.model.SpeakerStatusCheckBean;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface SpeakerStatusApi {

  @GET("speaker_check")
  Observable<SpeakerStatusCheckBean> getSpeakerStatus(@Query("phone") String phone);
}
