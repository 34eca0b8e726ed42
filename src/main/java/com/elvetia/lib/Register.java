/*
 * Runs a voice, face or combined voice-and-face registration and reports each stage to a listener.
 * A constructor builds a camera-backed video controller and/or a microphone-backed audio
 * controller and sets the request flag. prepare() fetches the spoken digits for voice types, and
 * start calls begin capture. The controllers' callbacks collect images and audio, store any error
 * map and, on completion, either finish with that error or call postData to upload everything.
 * Every listener call passes through CallbackHandler onto the main looper. The expected order is
 * setRegisterListener, prepare, start, then finishWorking or cancel.
 */
package com.elvetia.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;


import com.elvetia.lib.audio.AudioPayload;
import com.elvetia.lib.audio.AudioSource;
import com.elvetia.lib.audio.MicrophoneInputStream;
import com.elvetia.lib.audio.codec.AudioEncoder;
import com.elvetia.lib.audio.codec.Speex;
import com.elvetia.lib.controller.AudioController;
import com.elvetia.lib.controller.VideoController;
import com.elvetia.lib.face.FaceEngine;
import com.elvetia.lib.face.FaceEngineImpl;
import com.elvetia.lib.face.FrameSource;
import com.elvetia.lib.face.Image;
import com.elvetia.lib.face.ImageData;
import com.elvetia.lib.network.AuthType;
import com.elvetia.lib.network.NetworkConfig;
import com.elvetia.lib.network.model.RandomDigitsBean;
import com.elvetia.lib.ui.view.CameraPreview;
import com.elvetia.lib.util.DeviceInfo;
import com.elvetia.lib.util.JsonUtils;
import com.elvetia.lib.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public final class Register {
    /**
     * Message codes for CallbackHandler; handleMessage switches on message.what, so each value
     * must stay distinct.
     */
    private static final int CALLBACK_ON_NEW_FACE_STATUS = 2;
    private static final int CALLBACK_ON_END_OF_FACE = 3;
    private static final int CALLBACK_ON_READY_FOR_SPEECH = 4;
    private static final int CALLBACK_ON_BUFFER_RECEIVED = 5;
    private static final int CALLBACK_ON_END_OF_SPEECH = 6;
    private static final int CALLBACK_ON_ERROR = 7;
    private static final int CALLBACK_ON_FINISH = 8;
    private static final int CALLBACK_ON_IMG_COLLECTED = 9;
    private static final int CALLBACK_ON_AUDIO_COLLECTED = 10;
    private static final int CALLBACK_ON_READY_FOR_DETECT = 1;
    /**
     * Read by both controllers' completion callbacks and by CallbackHandler to pick a path;
     * assigned from the "registerType" entry by each constructor and again by getRandDigits.
     */
    static private RegisterType mRegisterType = null;

    /**
     * Set only in the controllers' start callbacks; they matter only for the combined type, where
     * readiness needs both.
     */
    static private boolean isAudioReady;
    static private boolean isVideoReady;
    /**
     * Zero-length array used purely as the monitor that joins the face and speech completion
     * paths.
     */
    private final byte[] FINISH_LOCK = new byte[0];
    private CallbackHandler mCallbackHandler;
    private FaceEngine mFaceEngine;
    private FrameSource mVideoSource;
    private AudioSource mAudioInputStream;
    private AudioEncoder mAudioCodec;
    private VideoController mFaceDetectController;
    private AudioController mRecognitionController;
    /**
     * Join flags for the combined type, read and written only under FINISH_LOCK.
     */
    private boolean mIsFaceFinished = false;
    /**
     * Error-carrying maps stored by the controllers' result callbacks; completion checks them for
     * an "error" key before uploading.
     */
    private Map<String, Object> mFaceResult = null;
    private Map<String, Object> mVoiceResult = null;
    /**
     * Replaced wholesale by the upload callbacks, so the listener always gets a fresh map.
     */
    private Map<String, Object> mResult = new HashMap<String, Object>();
    private Context mContext;
    private Map<String, Object> mParams;
    private boolean mIsAsrFinished = false;
    /**
     * One list object reused for every audio collection: it is cleared and refilled with the
     * newest take.
     */
    private List<byte[]> voices = new ArrayList<byte[]>();
    private List<AudioPayload> voiceBeans;
    /**
     * First digit string from prepare(), later used as the file id of the uploaded audio; stays
     * null if prepare was not run or failed.
     */
    private String voiceText;
    private List<ImageData> faces;
    private List<String> faceInfos;
    private Error mError;
    /**
     * Extra form fields for the upload; kept across postData calls, so keys set by an earlier
     * upload remain.
     */
    private Map<String, Object> uploadParam;
    private CameraPreview mCameraPreview;

    /**
     * Held only so cancel() can abort the digits request and the upload.
     */
    private Call<RandomDigitsBean> mRandomDigitsBeanCall;
    private okhttp3.Call mCall;

    /**
     * @param context       Android Context
     * @param cameraPreview CameraPreview
     * @param param         注册参数
     */
    public Register(Context context, CameraPreview cameraPreview, Map<String, Object> param) {
        Logger.info(" Register(Context context, CameraPreview cameraPreview, Map<String, Object> param) ");
        uploadParam = new HashMap<>();
        // Copies the caller's flag (default "0") before the branches below overwrite "flag" in
        // param; a caller flag of "1" is uploaded as "1" while param gets the AuthType value.
        uploadParam.put("flag", JsonUtils.getString(param, "flag", "0"));
        mRegisterType = (RegisterType) param.get("registerType");
        mCallbackHandler = new CallbackHandler(context);
        // Must be assigned before initializeFaceDetection, which starts this preview as the frame
        // source.
        this.mCameraPreview = cameraPreview;
        mContext = context;
        mParams = param;
        // Any type other than face only, including a null type, gets the speech controller and the
        // complex flag.
        if (mRegisterType != RegisterType.REGISTER_TYPE_FACE) {//声纹、人脸加声纹
            param.put("flag", AuthType.COMPLEX_REG);
            this.initializeSpeechRecognition();
        } else {//人脸
            param.put("flag", AuthType.FACE_REG);
        }
        // Reset after the speech controller is built; the flags only turn true in the controllers'
        // start callbacks.
        isAudioReady = false;
        isVideoReady = false;
        // Face detection is set up for every type with this constructor, so the camera starts
        // running here.
        this.initializeFaceDetection();
    }

    /**
     * @param param   注册参数
     * @param context Android Context
     */
    public Register(Context context, Map<String, Object> param) {
        Logger.info(" Authenticator(Context context, Map<String, Object> param) ");
        uploadParam = new HashMap<>();
        uploadParam.put("flag", JsonUtils.getString(param, "flag", "0"));
        // Voice-only constructor: no camera, so no face controller is built, and startFaceWorking
        // and the face half of finishWorking do nothing.
        mParams = param;
        mContext = context;
        isAudioReady = false;
        isVideoReady = false;
        // Forces the voice flag whatever "registerType" holds.
        mParams.put("flag", AuthType.VOICE_REG);
        mCallbackHandler = new CallbackHandler(context);
        mRegisterType = (RegisterType) mParams.get("registerType");
        this.initializeSpeechRecognition();
    }

    /**
     * Sets register listener.<br><br>
     * <p>
     * 设置注册服务监听器
     *
     * @param registerListener A listener instance. Listener 实例
     */
    public void setRegisterListener(final RegisterListener registerListener) {
        Logger.debug(" setRegisterListener() ");
        mCallbackHandler.setListener(registerListener);
    }

    /**
     * Gets digits from platform.<br><br>
     * <p>
     * 从平台获取随机数字
     *
     * @return 平台返回的报文
     */
    public Object prepare() {
        Logger.debug(" prepare() "+" mRegisterType: " + mRegisterType + " " );
        return getRandDigits();
    }

    /**
     * Returns either parsed JSON or an Error; callers must check which type came back.
     */
    private Object getRandDigits() {
        Logger.debug(" getRandDigits() ");
        // Re-reads the type so a "registerType" entry changed in the shared params map after
        // construction takes effect.
        mRegisterType = (RegisterType) mParams.get("registerType");
        // Stays the result only for a type that no case handles.
        Object result = new Error(Error.FOS_ERROR_UNKNOWN);
        switch (mRegisterType) {
            case REGISTER_TYPE_FACE:
                // Face registration needs no digits, so a fixed success reply is built locally
                // with no network call.
                result = JsonUtils.parseJson("{\"code\":\"0\",\"msg\":\"成功\"}");
                break;
            case REGISTER_TYPE_SPEAKER:
            case REGISTER_TYPE_SPEAKER_AND_FACE:
                try {
                    mRandomDigitsBeanCall = Elvetia.getRandomNum(JsonUtils.getString(mParams, "phone", ""), "1");
                    // execute() blocks the calling thread until the reply arrives; Android forbids
                    // network on the main thread, so prepare() must be called from a worker
                    // thread.
                    Response<RandomDigitsBean> response = mRandomDigitsBeanCall.execute();
                    if (response.isSuccessful()) {
                        RandomDigitsBean bean = response.body();
                        // Only the first digit string is kept; it becomes the file id in
                        // onCollectedAudio.
                        voiceText = bean.digits.get(0);
                        result = JsonUtils.parseJson(bean.toString());
                    } else {
                        // A non-2xx reply returns early without touching voiceText.
                        return new Error(Error.ERROR_NETWORK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.error("Exception:" + e.getMessage());
                    // A transport failure, including one caused by cancel() aborting this call,
                    // maps to a network error.
                    return new Error(Error.ERROR_NETWORK);
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Starts speaker recording.<br><br>
     * <p>
     * 开始声纹注册录音
     * <p>
     * 调用此方法后，
     * 会回调{@link RegisterListener#onReady()}方法。
     */
    public void startSpeakerWorking() {
        Logger.debug(" startSpeakerWorking() ");
        // Does nothing when no speech controller exists, as with the face-only type.
        if (mRecognitionController != null) mRecognitionController.startWorking();
    }

    /**
     * Starts face recording.<br><br>
     * <p>
     * 开始人脸动作录制
     * <p>
     * 调用此方法后，
     * 会回调{@link RegisterListener#onReady()}方法。
     */
    public void startFaceWorking() {
        Logger.debug(" startFaceWorking() ");
        if (mFaceDetectController != null) mFaceDetectController.startWorking();
    }

    /**
     * 清空图片缓存
     */
    public void clearImageCache() {
        Logger.debug("clearImageCache() ");
        if (mFaceDetectController != null) mFaceDetectController.getProcessingImages();
    }

    /**
     * Stops speaker/face recording and releases resources.<br><br>
     * <p>
     * 停止声纹录声和人脸录制，并释放资源
     * <p>
     * 当{@link RegisterListener#onEndOfFace()}被回调时，说明活体人脸录制已结束，请及时调用该方法。
     * 当{@link RegisterListener#onError(Error)}被回调时，你需要分析
     * 错误码，并及时处理。
     */
    public void finishWorking() {
        Logger.debug(" finishWorking() ");
        // The face controller is finished before the speech controller; either may be absent.
        if (mFaceDetectController != null) mFaceDetectController.finishWorking();
        if (mRecognitionController != null) mRecognitionController.finishWorking();
    }

    /**
     * Cancels speaker/face recording and releases resources.
     * <p>
     * 取消注册并释放资源
     */
    public void cancel() {
        Logger.debug(" cancel() ");
        if (mFaceDetectController != null) mFaceDetectController.cancel();
        if (mRecognitionController != null) mRecognitionController.cancel();
        // Cancels the digits call only if it is not already cancelled; the upload call is
        // cancelled unconditionally when present.
        if (mRandomDigitsBeanCall != null && !mRandomDigitsBeanCall.isCanceled()) mRandomDigitsBeanCall.cancel();
        if (mCall != null) mCall.cancel();
    }

    private boolean initializeFaceDetection() {
        Logger.debug(" initializeFaceDetection() ");
        // The camera preview is both the frame source and the preview; it starts streaming now,
        // before startFaceWorking.
        mVideoSource = mCameraPreview;
        mVideoSource.start();
        mFaceDetectController = new VideoController() {
            @Override
            protected FrameSource createPreview() {
                return mVideoSource;
            }

            @Override
            protected FaceEngine createFaceEngine() {
                try {
                    // On failure, an error is posted and the field keeps its earlier value, which
                    // is null on first use.
                    mFaceEngine = new FaceEngineImpl(mParams);
                } catch (Exception e) {
                    e.printStackTrace();
                    mCallbackHandler.notifyError(new Error(Error.FOS_ERROR_CLIENT));
                }
                return mFaceEngine;
            }

            @Override
            protected void onStart() {
                Logger.debug(" didStartWorking ");
                // The flag is set before the message is posted so the handler sees it when it
                // checks readiness on the main thread.
                isVideoReady = true;
                mCallbackHandler.notifyReady();
            }

            @Override
            protected void onFinish() {
                Logger.debug(" willStopWorking ");
                mCallbackHandler.notifyEndOfFace();
            }

            @Override
            protected void onFrameResult(Map<String, Object> result) {
                Logger.debug(" onNewFaceStatus ");
                mCallbackHandler.notifyNewFaceStatus(result);
            }

            @Override
            protected void onError(Map<String, Object> result) {
                Logger.debug(" onResult ");
                // Stores the map without notifying; onComplete decides later whether it ends the
                // flow.
                mFaceResult = result;
            }

            @Override
            protected void onImagesCollected(List<Image> images, List<byte[]> imgs) {
                Logger.debug(" onCollectImages ");
                // Rebuilt on each collection, so only the latest batch is uploaded.
                faces = new ArrayList<>();
                faceInfos = new ArrayList<>();
                for (Image image : images) {
                    ImageData bean = new ImageData();
                    bean.setName("image");
                    bean.setData(image.getData());
                    // Each image's JSON is recorded, but postData sends only the first entry as
                    // face_info.
                    faceInfos.add(JsonUtils.toJson(image));
                    faces.add(bean);
                }
                // The listener receives the raw byte arrays; the ImageData list stays internal for
                // upload.
                mCallbackHandler.notifyImagesCollected(imgs);
            }

            @Override
            protected void onComplete() {
                Logger.debug(" didStopWorking ");
                switch (mRegisterType) {
                    case REGISTER_TYPE_SPEAKER:
                        break;
                    case REGISTER_TYPE_FACE:
                        // An error map ends face registration without an upload; otherwise only
                        // the face images are sent.
                        if (mFaceResult != null && mFaceResult.get("error") != null) {
                            mCallbackHandler.notifyFinish(mFaceResult);
                        } else {
                            postData(null, faces);
                        }
                        break;
                    case REGISTER_TYPE_SPEAKER_AND_FACE:
                        // Mirrors the speech side: the face side marks itself done and uploads
                        // only if speech already finished. A face error takes priority over a
                        // voice error; these flags are never cleared here, so the join assumes one
                        // run of each side.
                        synchronized (FINISH_LOCK) {
                            mIsFaceFinished = true;
                            if (mIsAsrFinished) {
                                if (mFaceResult != null && mFaceResult.get("error") != null) {
                                    mCallbackHandler.notifyFinish(mFaceResult);
                                } else if (mVoiceResult != null && mVoiceResult.get("error") != null) {
                                    mCallbackHandler.notifyFinish(mVoiceResult);
                                } else {
                                    postData(voiceBeans, faces);
                                }
                            }
                        }
                        break;
                }

            }
        };
        // Binds the same preview to the controller that createPreview returns.
        mFaceDetectController.setPreview(mCameraPreview);
        return true;
    }

    private boolean initializeSpeechRecognition() {
        Logger.debug(" initializeSpeechRecognition() ");
        mRecognitionController = new AudioController() {
            @Override
            protected AudioSource createAudioInput() {
                try {
                    // Capture rate is taken from the codec so recorded samples match what Speex
                    // expects.
                    mAudioInputStream = new MicrophoneInputStream(Speex.sampleRate);
                } catch (IOException e) {
                    e.printStackTrace();
                    // On failure, an error is posted and null, or the earlier stream, is returned.
                    mCallbackHandler.notifyError(new Error(Error.FOS_ERROR_AUDIO));
                }
                return mAudioInputStream;
            }

            @Override
            protected AudioEncoder createCodec() {
                try {
                    mAudioCodec = new Speex(mParams);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error(e.getMessage());
                    mCallbackHandler.notifyError(new Error(Error.FOS_ERROR_AUDIO));
                }
                return mAudioCodec;
            }

            @Override
            protected void onStartWorking() {
                Logger.debug(" didStartWorking ");
                isAudioReady = true;
                mCallbackHandler.notifyReadyForSpeech();
            }

            @Override
            protected void onStopWorking() {
                Logger.debug(" willStopWorking ");
                mCallbackHandler.notifyEndOfSpeech();
            }

            @Override
            protected void onCollectedAudio(byte[] source) {
                Logger.debug(" onCollectedAudio ");
                // Clearing keeps only the newest take; the same list object is what the listener
                // receives, so a listener holding it sees it change.
                voices.clear();
                voices.add(source);
                voiceBeans = new ArrayList<>();
                AudioPayload bean = new AudioPayload();
                bean.setData(source);
                // Tags the audio with the digits fetched by prepare(), so the server can match
                // what was spoken.
                bean.setFileId(voiceText);
                bean.setVoiceType("speech");
                voiceBeans.add(bean);
                mCallbackHandler.notifyAudioCollected(voices);
            }

            @Override
            protected void onCollectedEncodedAudio(byte[] source) {
                Logger.debug(" onCollectedAudio ");
            }

            @Override
            protected void onBufferReceived(byte[] buffer) {
                // Each raw chunk goes to the listener; after an error, the handler drops these.
                mCallbackHandler.notifyBufferReceived(buffer);
            }

            @Override
            protected void onResults(Map<String, Object> result) {
                Logger.debug(" onResults ");
                // Stored only; onFinishWorking checks it for an "error" key.
                mVoiceResult = result;
            }

            @Override
            protected void onFinishWorking() {
                Logger.debug(" didStopWorking ");
                switch (mRegisterType) {
                    case REGISTER_TYPE_SPEAKER:
                        // Voice-only path: an error map ends the flow; otherwise just the audio is
                        // uploaded.
                        if (mVoiceResult != null && mVoiceResult.get("error") != null) {
                            mCallbackHandler.notifyFinish(mVoiceResult);
                        } else {
                            postData(voiceBeans, null);
                        }
                        break;
                    case REGISTER_TYPE_FACE:
                        // Nothing here because the face controller's onComplete owns this path.
                        break;
                    case REGISTER_TYPE_SPEAKER_AND_FACE:
                        synchronized (FINISH_LOCK) {
                            // Set inside the lock, so only the second side sees the other
                            // finished and uploads.
                            mIsAsrFinished = true;
                            if (mIsFaceFinished) {
                                if (mFaceResult != null && mFaceResult.get("error") != null) {
                                    mCallbackHandler.notifyFinish(mFaceResult);
                                } else if (mVoiceResult != null && mVoiceResult.get("error") != null) {
                                    mCallbackHandler.notifyFinish(mVoiceResult);
                                } else {
                                    postData(voiceBeans, faces);
                                }
                            }
                        }
                        break;
                }

            }
        };
        return true;
    }

    private void postData(List<AudioPayload> voices, List<ImageData> faces) {
        Logger.debug(" postData() ");
        // Missing phone is sent as an empty string.
        String phone = JsonUtils.getString(mParams, "phone", "");
        uploadParam.put("phone", phone);
        // voice-only registration collects no face images
        if (faceInfos != null && !faceInfos.isEmpty()) uploadParam.put("face_info", faceInfos.get(0));
        uploadParam.put("machine", DeviceInfo.getDeviceDescription());
        uploadParam.put("speech_format", "wav");
        // The liveness field is added only when NetworkConfig.enabled is true; it is not removed
        // from the reused map otherwise.
        if (NetworkConfig.enabled) uploadParam.put("alivedet", "True");
        uploadParam.put("image_type", "alive");
        // Step comes from the "index" param, default 0.
        int step = JsonUtils.getInt(mParams, "index", 0);
        String url = "https://api.service.example/attendance/v1/" + "regist";
        uploadParam.put("step", step);
        // Both lists may be null: voice-only passes null faces, face-only passes null voices.
        mCall = Elvetia.uploadFile(url, uploadParam, voices, faces, new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Logger.error("Exception:" + e.getMessage());
                mError = new Error(Error.ERROR_NETWORK);
                //返回给客户注册失败的code和msg
                mResult = new HashMap<>();
                mResult.put("error", mError);
                mCallbackHandler.notifyFinish(mResult);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                Logger.debug("onResponse:");
                mError = null; // only this reply's errors count
                // Any reply with a body is handled alike whatever its HTTP status; the listener
                // reads the outcome from the JSON.
                if (response.body() != null) {
                    try {
                        mResult = new HashMap<>();
                        String rawJSONString = response.body().string();
                        // Both the raw text and the parsed object go to the listener under
                        // separate keys.
                        mResult.put("rawJSONString", rawJSONString);
                        JSONObject jsonObject = new JSONObject(rawJSONString);
                        mResult.put("jsonObject", jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Bad JSON discards the partly filled map below and reports a parse error
                        // instead.
                        mError = new Error(Error.FOS_ERROR_BAD_JSON);
                    } finally {
                        try {
                            // The body is closed whether or not parsing succeeded; a failure to
                            // close is only logged.
                            response.body().close();
                        } catch (Exception e) {
                            Logger.error("Exception:" + e.getMessage());
                        }
                    }
                } else {
                    mError = new Error(Error.ERROR_NETWORK);
                }
                // Any error replaces the result map, so the listener gets either the parsed reply
                // or the error, never both.
                if (mError != null) {
                    mResult = new HashMap<>();
                    mResult.put("error", mError);
                }
                // notifyFinish hands the map to the main-thread handler, whichever thread runs
                // this callback.
                mCallbackHandler.notifyFinish(mResult);
            }
        });
    }

    /**
     * Describes the state of the registration process. You need to implement this in order to get callbacks from the registration process.<br><br>
     * <p>
     * Callbacks are delivered on the main thread.
     * <p>
     * 注册流程中的各个状态描述。你需要实现此接口以获得当前注册流程的回调。<br><br>
     * <p>
     * 回调在主线程中执行。
     */
    public interface RegisterListener {

        /**
         * Invoked when recording is ready.<br><br>
         * <p>
         * 注册环节准备就绪
         */
        void onReady();

        /**
         * Invoked when new face status is detected.
         * <p>
         * 当脸部状态被检测到时会回调此方法
         *
         * @param status Face status. 脸部状态
         */
        void onNewFaceStatus(Map<String, Object> status);

        /**
         * Invoked when a face recording is finished.
         * <p>
         * 活体人脸录制完成
         */
        void onEndOfFace();

        /**
         * Invoked when the microphone has captured a chunk of sound.
         *
         * @param data 传递过来的原始录音音频数据
         */
        void onBufferReceived(byte[] data);

        /**
         * Invoked when processing of the pictures of face is finished.
         * <p>
         * 摄像头图像处理完成
         */
        void onImagesCollected(List<byte[]> images);

        /**
         * Invoked when processing of the audio recorded is finished.
         * <p>
         * 录音处理完成
         */
        void onAudioCollected(List<byte[]> audios);

        /**
         * Invoked when an error occurred.
         * <p>
         * 错误回调
         *
         * @param error error instance. 错误实例
         */
        void onError(Error error);

        /**
         * Invoked when the complete registration process is finished.
         * <p>
         * 注册流程完毕时回调本方法
         *
         * @param result Result. 结果
         */
        void onFinish(Map<String, Object> result);
    }

    /**
     * Constants describing the different registration types.
     * <p>
     * 注册类型
     */
    public enum RegisterType {
        REGISTER_TYPE_SPEAKER,//声纹注册
        REGISTER_TYPE_FACE,//人脸注册
        REGISTER_TYPE_SPEAKER_AND_FACE//声纹加人脸注册
    }

    /**
     * Moves every listener call onto the main thread. The notify methods post typed messages that
     * handleMessage turns into listener calls. After the first error, it lets through only end and
     * finish events.
     */
    private static class CallbackHandler extends Handler {

        private RegisterListener listener;
        /**
         * Sticky: set when an error is delivered and never reset, so later progress messages are
         * dropped.
         */
        private boolean hasError = false;

        CallbackHandler(Context context) {
            // Binding to the main looper is what makes the listener run on the main thread
            // regardless of the posting thread.
            super(context.getMainLooper());
        }

        void setListener(RegisterListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message message) {
            // End of face, end of speech and finish still pass after an error, so the caller can
            // release resources and get a final result.
            if(hasError){
                switch (message.what) {
                    case CALLBACK_ON_END_OF_FACE:
                    case CALLBACK_ON_FINISH:
                    case CALLBACK_ON_END_OF_SPEECH:
                        break;
                    default:
                        return;
                }
            }
            // With no listener set, messages are discarded and an error does not set hasError.
            if (listener != null) {
                switch (message.what) {
                    case CALLBACK_ON_READY_FOR_DETECT:
                    case CALLBACK_ON_READY_FOR_SPEECH:
                        // mRegisterType, isAudioReady and isVideoReady are static. They are shared
                        // by every Register instance, and each constructor overwrites them.
                        switch (mRegisterType) {//开始注册之后监听预备
                            case REGISTER_TYPE_SPEAKER://声纹注册
                                listener.onReady();
                                break;
                            case REGISTER_TYPE_FACE://人脸注册
                                listener.onReady();
                                break;
                            case REGISTER_TYPE_SPEAKER_AND_FACE://声纹+人脸注册
                                // Example: the video start posts with video=true and audio=false,
                                // so nothing fires; the audio start then sets audio=true and its
                                // message calls onReady. Readiness is judged by the flags at
                                // handling time.
                                if (isAudioReady && isVideoReady)
                                    listener.onReady();
                                break;
                        }
                        break;
                    case CALLBACK_ON_IMG_COLLECTED:
                        listener.onImagesCollected(JsonUtils.cast(message.obj));
                        break;
                    case CALLBACK_ON_AUDIO_COLLECTED:
                        listener.onAudioCollected(JsonUtils.cast(message.obj));
                        break;
                    case CALLBACK_ON_NEW_FACE_STATUS:
                        listener.onNewFaceStatus(JsonUtils.cast(message.obj));
                        break;
                    case CALLBACK_ON_BUFFER_RECEIVED:
                        listener.onBufferReceived((byte[]) message.obj);
                        break;
                    case CALLBACK_ON_END_OF_FACE:
                        listener.onEndOfFace();
                        break;
                    case CALLBACK_ON_ERROR:
                        // Set before the listener call so any message handled afterwards is
                        // filtered.
                        hasError = true;
                        listener.onError((Error) message.obj);
                        break;
                    case CALLBACK_ON_FINISH:
                        listener.onFinish(JsonUtils.cast(message.obj));
                        break;
                }
            }
        }

        void notifyReady() {
            // Face readiness shares the ready branch with speech readiness in handleMessage.
            Message.obtain(this, CALLBACK_ON_READY_FOR_DETECT).sendToTarget();
        }

        void notifyNewFaceStatus(Map<String, Object> result) {
            Message.obtain(this, CALLBACK_ON_NEW_FACE_STATUS, result).sendToTarget();
        }

        void notifyEndOfFace() {
            Message.obtain(this, CALLBACK_ON_END_OF_FACE).sendToTarget();
        }

        void notifyReadyForSpeech() {
            Message.obtain(this, CALLBACK_ON_READY_FOR_SPEECH).sendToTarget();
        }

        void notifyBufferReceived(byte[] buffer) {
            Message.obtain(this, CALLBACK_ON_BUFFER_RECEIVED, buffer).sendToTarget();
        }

        void notifyImagesCollected(List<byte[]> imgs) {
            Message.obtain(this, CALLBACK_ON_IMG_COLLECTED, imgs).sendToTarget();
        }

        void notifyAudioCollected(List<byte[]> voices) {
            Message.obtain(this, CALLBACK_ON_AUDIO_COLLECTED, voices).sendToTarget();
        }

        void notifyEndOfSpeech() {
            Message.obtain(this, CALLBACK_ON_END_OF_SPEECH).sendToTarget();
        }

        void notifyError(Error error) {
            Message.obtain(this, CALLBACK_ON_ERROR, error).sendToTarget();
        }

        void notifyFinish(Map<String, Object> result) {
            // Carries either a result map or an error-only map; finish passes even after an error.
            Message.obtain(this, CALLBACK_ON_FINISH, result).sendToTarget();
        }
    }
}
