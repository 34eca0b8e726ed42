/*
 * Static entry points for the SDK's network calls: Retrofit-backed methods for attendance,
 * location status, phone, voiceprint and update checks, plus raw OkHttp calls that send an SMS
 * verification message and post multipart audio and image uploads. All three Retrofit instances
 * and the raw calls share one lazily built OkHttpClient, whose interceptor passes every request
 * through redirect before it is sent. Each Retrofit service interface is created on its first use
 * and then cached in a static field. Observable results are fetched on the io scheduler and
 * delivered on the Android main thread, while the OkHttp calls are enqueued and report to the
 * caller's callback.
 */
package com.elvetia.lib;

import android.content.Context;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.elvetia.lib.audio.AudioPayload;
import com.elvetia.lib.face.ImageData;
import com.elvetia.lib.network.ResponseObserver;
import com.elvetia.lib.network.api.AppInfoApi;
import com.elvetia.lib.network.api.AttendanceDetailApi;
import com.elvetia.lib.network.api.PhoneCheckApi;
import com.elvetia.lib.network.api.PhotoUploadApi;
import com.elvetia.lib.network.api.RandomDigitsApi;
import com.elvetia.lib.network.api.SpeakerStatusApi;
import com.elvetia.lib.network.api.StatusApi;
import com.elvetia.lib.network.model.AppInfoBean;
import com.elvetia.lib.network.model.AttendanceDetailBean;
import com.elvetia.lib.network.model.BaseResponseBean;
import com.elvetia.lib.network.model.PhoneCheckBean;
import com.elvetia.lib.network.model.RandomDigitsBean;
import com.elvetia.lib.network.model.SpeakerStatusCheckBean;
import com.elvetia.lib.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class Elvetia {

    /**
     * Read, write and connect limits in seconds, given to the shared client once, when
     * getOkHttpClient first builds it.
     */
    private static final int CONNECT_TIMEOUT = 60;
    private static final int READ_TIMEOUT = 100;
    private static final int WRITE_TIMEOUT = 60;
    private static final String SDK_VERSION = "1.0.5";//当前sdk版本号

    /**
     * Null until the first getOkHttpClient call, which happens while the Retrofit fields below are
     * initialised; after that every request in this class goes through this one instance.
     */
    private static OkHttpClient okHttpClient;
    /**
     * These factories must stay declared above the Retrofit fields, because static initialisers
     * run in text order and moving them below would hand null to the builders.
     */
    private static Converter.Factory gsonConverterFactory =
            GsonConverterFactory.create();
    private static CallAdapter.Factory rxJavaCallAdapterFactory =
            RxJavaCallAdapterFactory.create();
    /**
     * Retrofit rejects a base URL without the trailing slash, and each service's relative path is
     * resolved under the v1 segment.
     */
    private static Retrofit retrofit = new Retrofit.Builder()
            .client(getOkHttpClient())
            .baseUrl("https://api.sdkvendor.example/attendance/v1/") //记得加/
            .addConverterFactory(gsonConverterFactory)
            .addCallAdapterFactory(rxJavaCallAdapterFactory)
            .build();

    /**
     * Same client and factories on a different base; only getRandomNum uses this instance.
     */
    private static Retrofit retrofitCompoundAuth = new Retrofit.Builder()
            .client(getOkHttpClient())
            .baseUrl("https://api.sdkvendor.example/compound_auth/v1/") //记得加/
            .addConverterFactory(gsonConverterFactory)
            .addCallAdapterFactory(rxJavaCallAdapterFactory)
            .build();

    /**
     * Used only by checkUpdate.
     */
    private static Retrofit retrofitCheckVersion = new Retrofit.Builder()
            .client(getOkHttpClient())
            .baseUrl("https://developer.sdkvendor.example/") //记得加/
            .addConverterFactory(gsonConverterFactory)
            .addCallAdapterFactory(rxJavaCallAdapterFactory)
            .build();

    /**
     * Each service proxy is null until its method's first call creates it from one of the Retrofit
     * instances; later calls reuse it.
     */
    private static AppInfoApi sCheckUpdateApi;
    private static StatusApi sAttendanceLocationCheckApi;
    private static AttendanceDetailApi sAttendanceDetailApi;
    private static SpeakerStatusApi sSpeakerStatusCheckApi;
    private static RandomDigitsApi sRandomDigitsApi;
    private static PhoneCheckApi sPhoneCheckApi;
    private static PhotoUploadApi sUploadHeaderPicApi;

    public static synchronized String getSDKVersion() {
        Logger.debug("getSDKVersion()");
        return SDK_VERSION;
    }

    /**
     * userId  用户id
     * body  图片
     */
    public static synchronized Subscription uploadHeaderPic(String userId, String body, Observer<BaseResponseBean> observer) {
        // Being synchronized, it holds the class lock while the service is created and the request
        // is subscribed; the network work itself runs later on the io scheduler through
        // toSubscribe.
        Logger.debug(" uploadHeaderPic");
        if (sUploadHeaderPicApi == null)
            sUploadHeaderPicApi = retrofit.create(PhotoUploadApi.class);
        return toSubscribe(sUploadHeaderPicApi.uploadPhoto(userId, body), observer);
    }

    /**
     * 发送验证码
     */
    public static okhttp3.Call getVerifyCode(String phone, String code, okhttp3.Callback callback) {
        // Embeds code in a fixed message, sends it with the phone number as a GET request on the
        // shared client, and returns the enqueued Call so the caller can cancel it.
        Logger.debug("getVerifyCode");
        // String concatenation turns a null code into the text null inside the message.
        String msg = "【示例应用】您的验证码为:" + code + "，请在注册页面中填写验证码以完成手机号验证。请确保本人操作，并不要向任何人泄漏。";
        // phone and msg are added as encoded query parameters, so neither can add parameters.
        HttpUrl url = HttpUrl.parse("http://sms.253.com/msg/send?un=YOUR_SMS_ACCOUNT&pw=YOUR_SMS_PASSWORD").newBuilder()
                .addQueryParameter("phone", phone).addQueryParameter("msg", msg).addQueryParameter("rd", "1").build();
        Request request = new Request.Builder().url(url).build();
        okhttp3.Call call = getOkHttpClient().newCall(request);
        // enqueue returns at once; the response or failure reaches callback on an OkHttp worker
        // thread, not the main thread.
        call.enqueue(callback);
        return call;
    }

    /**
     * Sends the app's package name as appName, or an empty value when context is null, to the
     * version-check base.
     */
    public static Subscription checkUpdate(Context context, ResponseObserver<AppInfoBean> observer) {
        Logger.debug("checkUpdate");
        if (sCheckUpdateApi == null)
            sCheckUpdateApi = retrofitCheckVersion.create(AppInfoApi.class);
        Map<String, String> params = new HashMap<>();
        params.put("appName", context != null ? context.getPackageName() : "");
        return toSubscribe(sCheckUpdateApi.getAppInfo(params), observer);
    }

    /**
     * Same scheduling as toSubscribe, except that unsubscription is not moved to the io scheduler.
     */
    public static Subscription attendanceLocationCheck(String userId, String longitude, String latitude, Observer<BaseResponseBean> observer) {
        Logger.debug("attendanceLocationCheck");
        if (sAttendanceLocationCheckApi == null)
            sAttendanceLocationCheckApi = retrofit.create(StatusApi.class);
        return sAttendanceLocationCheckApi.getStatus(userId, longitude, latitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * userId and both dates are passed to the service unchanged, with no format check here.
     */
    public static Subscription attendanceDetail(String userId, String startDate, String endDate, Observer<AttendanceDetailBean> observer) {
        Logger.debug("attendanceDetail");
        if (sAttendanceDetailApi == null)
            sAttendanceDetailApi = retrofit.create(AttendanceDetailApi.class);
        return sAttendanceDetailApi.getAttendanceDetail(userId, startDate, endDate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 查询声纹是否注册
     */
    public static Subscription speakerStatusCheck(String userId, Observer<SpeakerStatusCheckBean> observer) {
        Logger.debug("speakerStatusCheck");
        if (sSpeakerStatusCheckApi == null)
            sSpeakerStatusCheckApi = retrofit.create(SpeakerStatusApi.class);
        return sSpeakerStatusCheckApi.getSpeakerStatus(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Returns an unexecuted Retrofit Call on the compound-auth base; nothing is sent until the
     * caller runs execute or enqueue, and a Retrofit Call can be run only once.
     */
    protected static Call<RandomDigitsBean> getRandomNum(String registId, String sentence) {
        Logger.debug("getRandomNum");
        if (sRandomDigitsApi == null)
            sRandomDigitsApi = retrofitCompoundAuth.create(RandomDigitsApi.class);
        return sRandomDigitsApi.getRandomDigits(registId, sentence);
    }

    public static Subscription phoneCheck(String phone, Observer<PhoneCheckBean> observer) {
        Logger.debug("phoneCheck");
        if (sPhoneCheckApi == null)
            sPhoneCheckApi = retrofit.create(PhoneCheckApi.class);
        return toSubscribe(sPhoneCheckApi.getPhoneCheck(phone), observer);
    }

    /**
     * 上传图片 和 录音
     *
     * @param url       上传的 url
     * @param params    请求的 param
     * @param audioFile 录音数据
     * @param picFile   图片数据
     * @return 上传的 Call
     */
    static okhttp3.Call uploadFile(
            String url, Map<String, Object> params, List<AudioPayload> audioFile, List<ImageData> picFile, okhttp3.Callback callback) {
        // Builds one multipart/form-data body with the params first, then each audio item, then
        // each image, posts it to url on the shared client and enqueues it.
        Logger.debug("uploadFile");
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        // Each value is sent as its String.valueOf text, so a null value goes out as the text
        // null; parts follow the map's own iteration order.
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // UTF-8 is supported on every Java platform, so the catch is not expected to run;
                // if it did, only that entry would be dropped and the loop would go on.
                try {
                    multipartBodyBuilder.addPart(
                            Headers.of("Content-Disposition", "form-data; name=\"" + entry.getKey() + "\""),
                            RequestBody.create(null, String.valueOf(entry.getValue()).getBytes("UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Logger.error("Exception:" + e.getMessage());
                }
            }
        }
        /*二进制文件*/
        if (audioFile != null) {
            // Each audio item yields two parts: the audio bytes under the getVoiceType name with
            // its file name, then a part named by getContentType carrying getFileId; two items
            // therefore add four parts.
            for (AudioPayload item : audioFile) {
                multipartBodyBuilder.addPart(
                        Headers.of("Content-Disposition",
                                "form-data; name=\"" + item.getVoiceType() + "\"" + "; filename=\"" + item.getFileName() + "\""),
                        RequestBody.create(MediaType.parse("audio"), item.getData()));
                multipartBodyBuilder.addPart(
                        Headers.of("Content-Disposition",
                                "form-data; name=\"" + item.getContentType() + "\""),
                        RequestBody.create(null, item.getFileId()));
            }
        }

        if (picFile != null) {
            // One part per image, named by getName with its file name.
            for (ImageData item : picFile) {
                multipartBodyBuilder.addPart(
                        Headers.of("Content-Disposition",
                                "form-data; name=\"" + item.getName() + "\"" + "; filename=\"" + item.getFileName() + "\""),
                        RequestBody.create(MediaType.parse("image"), item.getData()));
            }
        }

        // build() throws IllegalStateException when no part was added, for example when params,
        // audioFile and picFile are all null or empty.
        MultipartBody body = multipartBodyBuilder.build();

        // Request.Builder.url throws IllegalArgumentException when the string is not an http or
        // https URL.
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        okhttp3.Call call = getOkHttpClient().newCall(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * Subscribes and unsubscribes on the io scheduler and delivers onNext, onError and onCompleted
     * on the Android main thread; the returned Subscription is the caller's handle to stop
     * delivery.
     */
    private static <T> Subscription toSubscribe(Observable<T> observable, Observer<T> observer) {
        return observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * The system property elvetia.server (e.g. http://127.0.0.1:8089) sends every request to that
     * server, path and query kept; unset, requests go where the code names.
     */
    private static Request redirect(Request request) {
        // The property is read on every request, so setting or clearing it affects the next call;
        // when it is unset or not an http or https URL, parse returns null and the request goes
        // out unchanged.
        HttpUrl server = HttpUrl.parse(System.getProperty("elvetia.server", ""));
        if (server == null) return request;
        return request.newBuilder().url(request.url().newBuilder()
                .scheme(server.scheme()).host(server.host()).port(server.port()).build()).build();
    }

    /**
     * Builds the client on the first call and returns that instance afterwards; addInterceptor
     * registers an application interceptor, so redirect runs once per call.
     */
    private static OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    .addInterceptor(chain -> chain.proceed(redirect(chain.request())))
                    .build();
        }
        return okHttpClient;
    }
}
