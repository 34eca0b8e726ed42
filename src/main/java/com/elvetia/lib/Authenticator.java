/*
 * Runs a face, speaker or combined verification session. It wires a camera frame source, and a
 * microphone with Speex encoding, into controllers, collects the captured images and audio, and
 * uploads them with request fields to a login or attendance endpoint. For speaker modes, prepare
 * fetches the spoken digits synchronously and must run before audio is collected, because the
 * first digit string becomes the audio payload's file id. Controller hooks report through
 * CallbackHandler, which posts each event to the main looper for the listener. In combined mode
 * the face and speaker completion hooks join under a lock, and whichever finishes second either
 * reports an error map or starts the upload, whose outcome arrives as onFinish.
 */
package com.elvetia.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;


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
import com.elvetia.lib.network.NetworkConfig;
import com.elvetia.lib.network.model.RandomDigitsBean;
import com.elvetia.lib.ui.view.CameraPreview;
import com.elvetia.lib.util.DeviceInfo;
import com.elvetia.lib.util.JsonUtils;
import com.elvetia.lib.util.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Public entry point. An instance holds one session's collected images, audio, result maps and
 * pending network calls, while the auth type and both ready flags are static and so are shared by
 * every instance.
 */
public final class Authenticator {

    /**
     * Guards the join of the face and speaker completion callbacks in combined mode. Each callback
     * sets its finished flag inside its block, so the one that enters second decides whether to
     * finish with an error map or to upload.
     */
    private final byte[] FINISH_LOCK = new byte[0];

    /**
     * Selects which controllers are created, which completion hook triggers the upload and which
     * fields postData adds.
     */
    public enum AuthType {
        AUTH_TYPE_SPEAKER, AUTH_TYPE_FACE, AUTH_TYPE_SPEAKER_AND_FACE
    }

    /**
     * Message codes for CallbackHandler. READY_FOR_DETECT falls through to the READY_FOR_SPEECH
     * handling, and IMG_COLLECTED and AUDIO_COLLECTED carry lists of byte arrays.
     */
    private static final int CALLBACK_ON_READY_FOR_DETECT = 1;
    private static final int CALLBACK_ON_NEW_FACE_STATUS = 2;
    private static final int CALLBACK_ON_END_OF_FACE = 3;
    private static final int CALLBACK_ON_READY_FOR_SPEECH = 4;
    private static final int CALLBACK_ON_BUFFER_RECEIVED = 5;
    private static final int CALLBACK_ON_END_OF_SPEECH = 6;
    private static final int CALLBACK_ON_ERROR = 7;
    private static final int CALLBACK_ON_FINISH = 8;
    private static final int CALLBACK_ON_IMG_COLLECTED = 9;
    private static final int CALLBACK_ON_AUDIO_COLLECTED = 10;

    private AudioController mRecognitionController;
    private FrameSource mVideoSource;
    private CameraPreview mCameraPreview;

    /**
     * Static, so each new Authenticator overwrites the type read by every instance and by the
     * static CallbackHandler. It comes from the "authType" entry of params, which must hold an
     * AuthType or the cast fails.
     */
    private static AuthType mAuthType;
    private CallbackHandler mCallbackHandler;
    /**
     * Set true by the speaker and face start hooks respectively and reset by each constructor; in
     * combined mode onReady is delivered only when both are true.
     */
    private static boolean isAudioReady;
    private static boolean isVideoReady;

    private AudioEncoder mAudioCodec;
    private AudioSource mAudioInputStream;

    private Error mError;
    private Call<RandomDigitsBean> mRandomDigitsBeanCall;
    /**
     * Pending upload call, kept so cancel can stop it; mRandomDigitsBeanCall plays the same role
     * for the digits request.
     */
    private okhttp3.Call mCall;

    /**
     * Upload form fields. The map is created once per instance, so keys put by an earlier postData
     * call stay in it.
     */
    private Map<String, Object> mUploadParam;
    private Map<String, Object> mAuthenticatorParams;

    /**
     * Filled by onImagesCollected as parallel lists: entry i of faceInfoCollections is the JSON of
     * the image whose bytes are entry i of faceCollectedCollection.
     */
    private List<ImageData> faceCollectedCollection;
    private List<String> faceInfoCollections = new ArrayList<>();
    private List<AudioPayload> voiceBeans;

    /**
     * First digit string returned by prepare; it becomes the file id of the audio payload, and
     * stays null if prepare never ran.
     */
    private String voiceTextContent;

    /**
     * Completion flags for the combined mode, read and written only under FINISH_LOCK.
     */
    private boolean isFaceFinished = false;
    private boolean isSpeakerFinished = false;

    private VideoController mFaceDetectController;
    private FaceEngine mFaceEngine;
    /**
     * Set by the face onError and speaker onResults hooks. A non-null "error" entry makes the
     * completion hook finish with that map instead of uploading, and mResult holds the upload
     * outcome.
     */
    private Map<String, Object> mFaceResult = null;
    private Map<String, Object> mVoiceResult = null;
    private Map<String, Object> mResult = new HashMap<>();

    /**
     * Holds at most the latest raw audio block, which is what the listener receives in
     * onAudioCollected.
     */
    private List<byte[]> backVoiceCollection = new ArrayList<>();

    /**
     * Speech-only constructor. No camera is given, so face detection is never set up, and the
     * speech controller is created whatever the auth type.
     */
    public Authenticator(Context context, Map<String, Object> params) {
        Logger.debug(" Authenticator() ");
        this.mAuthenticatorParams = params;
        this.mUploadParam = new HashMap<>();
        this.mCallbackHandler = new CallbackHandler(this);
        isAudioReady = false;
        isVideoReady = false;

        mAuthType = (AuthType) mAuthenticatorParams.get("authType");
        initializeSpeechRecognition();
    }

    /**
     * Camera constructor. Face detection is always set up and started on cameraPreview, which must
     * not be null, and speech is added unless the type is face only. mAuthType is assigned first
     * because that check reads it.
     */
    public Authenticator(Context context, CameraPreview cameraPreview, Map<String, Object> params) {
        Logger.debug(" Authenticator() ");
        this.mUploadParam = new HashMap<>();
        mAuthType = (AuthType) params.get("authType");
        this.mCallbackHandler = new CallbackHandler(this);

        this.mAuthenticatorParams = params;
        this.mCameraPreview = cameraPreview;
        if (mAuthType != AuthType.AUTH_TYPE_FACE) {
            initializeSpeechRecognition();
        }
        isAudioReady = false;
        isVideoReady = false;

        initializeFaceDetection();
    }

    /**
     * Relays controller events to the listener on the main thread. It holds the Authenticator
     * weakly, so messages handled after the instance is collected are dropped.
     */
    private static class CallbackHandler extends Handler {
        WeakReference<Authenticator> authenticatorRef;
        /**
         * Set only inside the listener branch, so an error posted while no listener is set does
         * not suppress later messages.
         */
        private boolean errorOccurred = false;

        private AuthenticatorListener listener;

        CallbackHandler(Authenticator authenticator) {
            super(Looper.getMainLooper());
            authenticatorRef = new WeakReference<>(authenticator);
        }

        void setListener(AuthenticatorListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Authenticator authenticator = authenticatorRef.get();
            if (authenticator == null) {
                Logger.debug("authenticator == null");
                return;
            }

            // after an error only the end and finish messages are delivered
            if (errorOccurred) {
                switch (msg.what) {
                    case CALLBACK_ON_END_OF_FACE:
                    case CALLBACK_ON_END_OF_SPEECH:
                    case CALLBACK_ON_FINISH:
                        break;
                    default:
                        return;
                }
            }

            if (listener != null) {
                switch (msg.what) {
                    case CALLBACK_ON_READY_FOR_DETECT:

                    // In combined mode each ready message checks both static flags at the moment
                    // it is handled, so onReady follows whichever start hook came second. In the
                    // single modes, either ready message calls onReady directly.
                    case CALLBACK_ON_READY_FOR_SPEECH:
                        switch (mAuthType) {
                            case AUTH_TYPE_FACE:
                                listener.onReady();
                                break;
                            case AUTH_TYPE_SPEAKER:
                                listener.onReady();
                                break;
                            case AUTH_TYPE_SPEAKER_AND_FACE:
                                if (isAudioReady && isVideoReady) {
                                    listener.onReady();
                                }
                        }
                        break;

                    case CALLBACK_ON_NEW_FACE_STATUS:
                        listener.onNewFaceStatus(JsonUtils.cast(msg.obj));
                        break;

                    case CALLBACK_ON_END_OF_FACE:
                        listener.onEndOfFace();
                        break;

                    case CALLBACK_ON_BUFFER_RECEIVED:
                        listener.onBufferReceived((byte[]) msg.obj);
                        break;

                    case CALLBACK_ON_ERROR:
                        errorOccurred = true;
                        listener.onError((Error) msg.obj);
                        break;

                    case CALLBACK_ON_FINISH:
                        listener.onFinish(JsonUtils.cast(msg.obj));
                        break;

                    case CALLBACK_ON_IMG_COLLECTED:
                        listener.onImagesCollected(JsonUtils.cast(msg.obj));
                        break;

                    case CALLBACK_ON_AUDIO_COLLECTED:
                        listener.onAudioCollected(JsonUtils.cast(msg.obj));
                        break;

                }
            }
        }

        /**
         * Each send method wraps its argument in a Message for this handler, so the listener sees
         * it only when the main looper processes it, in posting order.
         */
        void sendReady() {
            Message.obtain(this, CALLBACK_ON_READY_FOR_DETECT).sendToTarget();
        }

        void sendNewFaceStatus(Map<String, Object> status) {
            Message.obtain(this, CALLBACK_ON_NEW_FACE_STATUS, status).sendToTarget();
        }

        void sendEndOfFace() {
            Message.obtain(this, CALLBACK_ON_END_OF_FACE).sendToTarget();
        }

        void sendReadyForSpeech() {
            Message.obtain(this, CALLBACK_ON_READY_FOR_SPEECH).sendToTarget();
        }

        void sendBuffer(byte[] buffer) {
            Message.obtain(this, CALLBACK_ON_BUFFER_RECEIVED, buffer).sendToTarget();
        }

        void sendImagesCollected(List<byte[]> imageData) {
            Message.obtain(this, CALLBACK_ON_IMG_COLLECTED, imageData).sendToTarget();
        }

        void sendAudioCollected(List<byte[]> audioData) {
            Message.obtain(this, CALLBACK_ON_AUDIO_COLLECTED, audioData).sendToTarget();
        }

        void sendEndOfSpeech() {
            Message.obtain(this, CALLBACK_ON_END_OF_SPEECH).sendToTarget();
        }

        void sendError(Error ex) {
            Message.obtain(this, CALLBACK_ON_ERROR, ex).sendToTarget();
        }

        void sendFinish(Map<String, Object> result) {
            Message.obtain(this, CALLBACK_ON_FINISH, result).sendToTarget();
        }
    }

    public interface AuthenticatorListener {
        void onReady();

        void onNewFaceStatus(Map<String, Object> status);

        void onEndOfFace();

        void onBufferReceived(byte[] buffers);

        void onImagesCollected(List<byte[]> images);

        void onAudioCollected(List<byte[]> audios);

        void onError(Error error);

        void onFinish(Map<String, Object> result);
    }

    public void setAuthenticatorListener(AuthenticatorListener listener) {
        mCallbackHandler.setListener(listener);
    }


    /**
     * 预处理，获取随机数
     *
     * @return 结果或 Error
     */
    public Object prepare() {
        Logger.debug(" prepare()  mAuthType: " + mAuthType + " ");

        return getRandDigits();
    }

    /**
     * In face mode no digits are needed and a fixed success map is returned. Speaker modes send
     * the phone from params with "1" and execute the call synchronously, blocking the caller. A
     * successful response stores digits[0] and returns the parsed bean text, while a non-2xx
     * status or an IOException returns ERROR_NETWORK.
     */
    private Object getRandDigits() {
        Logger.debug(" getRandDigits() ");

        Object result = new Error(Error.FOS_ERROR_UNKNOWN);
        switch (mAuthType) {
            case AUTH_TYPE_FACE:
                result = JsonUtils.parseJson("{\"code\":\"0\",\"msg\":\"成功\"}");
                break;
            case AUTH_TYPE_SPEAKER:
            case AUTH_TYPE_SPEAKER_AND_FACE:
                String phoneNum = JsonUtils.getString(mAuthenticatorParams, "phone", "");
                try {
                    mRandomDigitsBeanCall = Elvetia.getRandomNum(phoneNum, "1");
                    Response<RandomDigitsBean> response = mRandomDigitsBeanCall.execute();
                    if (response.isSuccessful()) {
                        RandomDigitsBean digitsBean = response.body();
                        voiceTextContent = digitsBean.digits.get(0);
                        result = JsonUtils.parseJson(digitsBean.toString());
                    } else {
                        result = new Error(Error.ERROR_NETWORK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.error(e.getMessage());
                    result = new Error(Error.ERROR_NETWORK);
                }

                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Starts audio capture. It does nothing when the speech controller was not created, as in the
     * face-only camera constructor.
     */
    public void startSpeakerWorking() {
        Logger.debug(" startSpeakerWorking() ");

        if (mRecognitionController != null) {
            mRecognitionController.startWorking();
        }
    }

    public void startFaceWorking() {
        Logger.debug(" startFaceWorking() ");

        if (mFaceDetectController != null) {
            mFaceDetectController.startWorking();
        }
    }

    /**
     * Ends both controllers; their stop and completion hooks then post the end messages and,
     * depending on the mode, finish with an error map or upload.
     */
    public void finishWorking() {
        Logger.debug(" finishWorking() ");

        if (mFaceDetectController != null) {
            mFaceDetectController.finishWorking();
        }
        if (mRecognitionController != null) {
            mRecognitionController.finishWorking();
        }
    }


    /**
     * Only asks the face controller for its processing images and ignores the returned value.
     */
    public void clearImageCache() {
        Logger.debug("clearImageCache() ");

        if (mFaceDetectController != null) {
            mFaceDetectController.getProcessingImages();
        }
    }

    /**
     * Cancels both controllers, then each network call that does not yet report itself as
     * executed.
     */
    public void cancel() {
        Logger.debug(" cancel() ");

        if (mFaceDetectController != null) {
            mFaceDetectController.cancel();
        }
        if (mRecognitionController != null) {
            mRecognitionController.cancel();
        }

        if (mRandomDigitsBeanCall != null && !mRandomDigitsBeanCall.isExecuted()) {
            mRandomDigitsBeanCall.cancel();
        }

        if (mCall != null && !mCall.isExecuted()) {
            mCall.cancel();
        }
    }

    /**
     * Always returns true. The preview is started before the controller exists, and the anonymous
     * controller below supplies that same preview as its frame source.
     */
    private boolean initializeFaceDetection() {
        Logger.debug(" initializeFaceDetection() ");

        mVideoSource = mCameraPreview;
        mVideoSource.start();

        mFaceDetectController = new VideoController() {
            @Override
            protected FrameSource createPreview() {
                return mVideoSource;
            }

            // Keeps the engine in mFaceEngine as well as returning it; the engine is built from
            // the same params map.
            @Override
            protected FaceEngine createFaceEngine() {
                mFaceEngine = new FaceEngineImpl(mAuthenticatorParams);
                return mFaceEngine;
            }

            @Override
            protected void onStart() {
                Logger.debug(" didStartWorking ");
                isVideoReady = true;
                mCallbackHandler.sendReady();
            }

            @Override
            protected void onFinish() {
                Logger.debug(" willStopWorking ");
                mCallbackHandler.sendEndOfFace();
            }

            @Override
            protected void onFrameResult(Map<String, Object> status) {
                Logger.debug(" onNewFaceStatus ");
                mCallbackHandler.sendNewFaceStatus(status);
            }

            // Only records the map; whether it ends the session is decided in onComplete.
            @Override
            protected void onError(Map<String, Object> result) {
                Logger.debug(" onResult ");
                mFaceResult = result;
            }

            // Rebuilds both lists on each call, so only the latest batch is uploaded, and every
            // image is stored under the part name "image". The raw buffers go to the listener
            // unchanged.
            @Override
            protected void onImagesCollected(List<Image> images, List<byte[]> buffers) {
                Logger.debug(" onCollectImages ");
                faceCollectedCollection = new ArrayList<>();
                faceInfoCollections = new ArrayList<>();
                for (Image image : images) {
                    ImageData imageData = new ImageData();
                    imageData.setName("image");
                    imageData.setData(image.getData());
                    String jsonStrInfo = JsonUtils.toJson(image);
                    faceInfoCollections.add(jsonStrInfo);
                    faceCollectedCollection.add(imageData);
                }
                mCallbackHandler.sendImagesCollected(buffers);
            }

            // Example in face mode: with mFaceResult still null, the images are uploaded; if
            // onError had stored a map with an "error" entry, that map becomes the result. Speaker
            // mode ignores this hook.
            @Override
            protected void onComplete() {
                Logger.debug(" didStopWorking ");
                switch (mAuthType) {
                    case AUTH_TYPE_FACE:
                        if (mFaceResult == null || mFaceResult.get("error") == null) {
                            postData(null, faceCollectedCollection);
                        } else {
                            mCallbackHandler.sendFinish(mFaceResult);
                        }
                        break;
                    case AUTH_TYPE_SPEAKER:

                        break;

                    case AUTH_TYPE_SPEAKER_AND_FACE:
                        synchronized (FINISH_LOCK) {
                            // Set inside the lock, so only the second callback sees the other
                            // finished.
                            isFaceFinished = true;
                            if (isSpeakerFinished) {
                                // The face error wins when both maps carry one; when neither does,
                                // the upload sends both the audio and the images.
                                if (mFaceResult != null && mFaceResult.get("error") != null) {
                                    mCallbackHandler.sendFinish(mFaceResult);
                                } else if (mVoiceResult != null && mVoiceResult.get("error") != null) {
                                    mCallbackHandler.sendFinish(mVoiceResult);
                                } else {
                                    postData(voiceBeans, faceCollectedCollection);
                                }
                            }
                        }
                        break;
                }
            }
        };
        mFaceDetectController.setPreview(mCameraPreview);

        return true;
    }

    private boolean initializeSpeechRecognition() {
        Logger.debug(" initializeSpeechRecognition() ");

        // Speech counterpart of the face controller: it supplies the microphone and Speex codec,
        // stores collected audio and results, and runs the speaker side of the completion logic.
        mRecognitionController = new AudioController() {
            @Override
            protected AudioSource createAudioInput() {
                // On IOException the error is posted and the field is returned as it stands, which
                // is null unless an earlier stream was set.
                try {
                    mAudioInputStream = new MicrophoneInputStream(Speex.sampleRate);
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.error(e.getMessage());
                    mCallbackHandler.sendError(new Error(Error.FOS_ERROR_AUDIO));
                }

                return mAudioInputStream;
            }

            @Override
            protected AudioEncoder createCodec() {
                try {
                    // Built from the same params map; on failure the error is posted and the
                    // previous field value is returned.
                    mAudioCodec = new Speex(mAuthenticatorParams);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error(e.getMessage());
                    mCallbackHandler.sendError(new Error(Error.FOS_ERROR_AUDIO));
                }
                return mAudioCodec;
            }

            @Override
            protected void onStartWorking() {
                Logger.debug(" didStartWorking ");
                isAudioReady = true;
                mCallbackHandler.sendReadyForSpeech();
            }

            @Override
            protected void onStopWorking() {
                Logger.debug(" willStopWorking ");
                mCallbackHandler.sendEndOfSpeech();
            }

            @Override
            protected void onCollectedAudio(byte[] audioData) {
                Logger.debug(" onCollectedAudio ");
                backVoiceCollection.clear();
                backVoiceCollection.add(audioData);
                voiceBeans = new ArrayList<>();
                AudioPayload bean = new AudioPayload();
                bean.setData(audioData);
                bean.setFileId(voiceTextContent);
                bean.setVoiceType("speech");
                voiceBeans.add(bean);

                mCallbackHandler.sendAudioCollected(backVoiceCollection);
            }

            @Override
            protected void onCollectedEncodedAudio(byte[] audioData) {
                Logger.debug(" onCollectedAudio ");
            }

            @Override
            protected void onBufferReceived(byte[] buffer) {
                mCallbackHandler.sendBuffer(buffer);
            }

            @Override
            protected void onResults(Map<String, Object> result) {
                Logger.debug(" onResults ");
                mVoiceResult = result;
            }

            @Override
            protected void onFinishWorking() {
                Logger.debug(" didStopWorking ");

                // Mirror of the face onComplete hook; face mode ignores this one.
                switch (mAuthType) {
                    case AUTH_TYPE_FACE:
                        break;
                    case AUTH_TYPE_SPEAKER:
                        if (mVoiceResult == null || mVoiceResult.get("error") == null) {
                            postData(voiceBeans, null);
                        } else {
                            mCallbackHandler.sendFinish(mVoiceResult);
                        }
                        break;
                    case AUTH_TYPE_SPEAKER_AND_FACE:
                        // Same join as the face side: isSpeakerFinished is set under the lock, so
                        // if both hooks run concurrently only the later one sees the other flag
                        // and decides.
                        synchronized (FINISH_LOCK) {
                            isSpeakerFinished = true;
                            if (isFaceFinished) {
                                if (mFaceResult != null && mFaceResult.get("error") != null) {
                                    mCallbackHandler.sendFinish(mFaceResult);
                                } else if (mVoiceResult != null && mVoiceResult.get("error") != null) {
                                    mCallbackHandler.sendFinish(mVoiceResult);
                                } else {
                                    postData(voiceBeans, faceCollectedCollection);
                                }
                            }
                        }
                        break;
                }
            }
        };
        return true;
    }

    /**
     * Fills mUploadParam and starts the upload, with callers passing null for the list a mode does
     * not use. Face modes read faceInfoCollections.get(0), so at least one image must have been
     * collected first, or an IndexOutOfBoundsException is thrown.
     */
    private void postData(List<AudioPayload> voiceBeans, List<ImageData> faceCollectedCollection) {
        Logger.debug(" postData() ");

        String phone = JsonUtils.getString(mAuthenticatorParams, "phone", "");

        mUploadParam.put("phone", phone);
        mUploadParam.put("machine", DeviceInfo.getDeviceDescription());

        if (mAuthType == AuthType.AUTH_TYPE_FACE) {
            mUploadParam.put("image_type", "alive");
            mUploadParam.put("face_info", faceInfoCollections.get(0));
        } else if (mAuthType == AuthType.AUTH_TYPE_SPEAKER_AND_FACE) {
            mUploadParam.put("image_type", "alive");
            mUploadParam.put("speech_format", "wav");
            mUploadParam.put("face_info", faceInfoCollections.get(0));
        } else if (mAuthType == AuthType.AUTH_TYPE_SPEAKER) {
            mUploadParam.put("speech_format", "wav");
        }

        // Example: with no "code" and flag "1", is_show is put as true and then replaced by false,
        // and longitude and latitude default to "0.0" when absent.
        String needPic = JsonUtils.getString(mAuthenticatorParams, "flag", "0");
        // alivedet is added only when images are being sent and NetworkConfig.enabled is set.
        if (!(faceCollectedCollection == null) && NetworkConfig.enabled) {//攻击检测
            mUploadParam.put("alivedet", "True");
        }

        String url;
        // A non-empty "code" selects the login endpoint with no location fields; otherwise the
        // attendance endpoint gets is_show and the coordinates.
        String code = JsonUtils.getString(mAuthenticatorParams, "code", "");
        if (!TextUtils.isEmpty(code)) {//登录
            url = "https://api.attendance-service.example/attendance/v1/" + "login";
        } else {//考勤
            mUploadParam.put("is_show", true);
            mUploadParam.put("longitude", JsonUtils.getString(mAuthenticatorParams, "longitude", "0.0"));
            mUploadParam.put("latitude", JsonUtils.getString(mAuthenticatorParams, "latitude", "0.0"));
            if ("1".equals(needPic)) {
                Logger.debug("is_show:false");
                mUploadParam.put("is_show", false);
            }
            url = "https://api.attendance-service.example/attendance/v1/" + "attend";
        }
        // Each callback stores mResult and posts it with sendFinish, so onFinish reaches the
        // listener on the main thread.
        mCall = Elvetia.uploadFile(url, mUploadParam, voiceBeans, faceCollectedCollection, new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException throwable) {
                mError = new Error(Error.ERROR_NETWORK);
                mResult = JsonUtils.errorResult(mError);
                mCallbackHandler.sendFinish(mResult);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                Logger.debug("onResponse");
                // A null from body() finishes with Error 2002. Otherwise its text is parsed as JSON,
                // and it is closed before the result is sent.
                if (null != response.body()) {
                    mResult = JsonUtils.parseJson(response.body().string());
                    response.body().close();
                } else {
                    mError = new Error(Error.ERROR_NETWORK);
                    mResult = JsonUtils.errorResult(mError);
                }
                mCallbackHandler.sendFinish(mResult);
            }
        });
    }
}
