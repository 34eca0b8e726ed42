/*
 * Retrofit POST to upload_photo with a form-urlencoded body of two string fields, phone and photo,
 * so the photo travels as text; emits a BaseResponseBean.
 */
package com.elvetia.lib.network.api;

import com.elvetia.lib.network.model.BaseResponseBean;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface PhotoUploadApi {

  @FormUrlEncoded
  @POST("upload_photo")
  Observable<BaseResponseBean> uploadPhoto(@Field("phone") String phone,
      @Field("photo") String photo);
}
