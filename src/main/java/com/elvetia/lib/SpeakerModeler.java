/*
 * Runs a step-by-step voice enrollment. prepare() blocks while it fetches the digit prompts for
 * the "phone" parameter into digitGroups, then posts initialize() to the main looper to build an
 * AudioController. nextStep() starts a recording and finishStep() ends it. A clean stop stores the
 * raw and encoded audio at slot recordIndex and calls onResults(null), which uploads that step's
 * raw audio tagged with its prompt. recordIndex moves forward only when the server replies with
 * code "0". CallbackHandler delivers every listener call on the main thread.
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
import com.elvetia.lib.network.model.RandomDigitsBean;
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

public final class SpeakerModeler {
    /**
     * Message codes; handleMessage maps each one to exactly one SpeakerListener method.
     */
    private static final int CALLBACK_ON_READY_FOR_VOICE_MODELING = 1;
    private static final int CALLBACK_ON_END_OF_VOICE = 2;
    private static final int CALLBACK_ON_ERROR = 3;
    private static final int CALLBACK_ON_FINISH_OF_MODELING = 4;
    private static final int CALLBACK_ON_BUFFER_RECEIVED = 5;
    private static final int CALLBACK_ON_COLLECTED_AUDIO = 6;

    public interface SpeakerListener {
        void onReadyForVoiceModeling();

        void onEndOfVoice();

        void onBufferReceived(byte[] buffer);

        void onCollectedAudio(List<byte[]> audios);

        void onFinishOfModeling(Map<String, Object> result);

        void onError(Error error);
    }

    /**
     * Tied to the context's main looper, so listener methods run on the main thread even when the
     * send methods are called from the recording thread or the OkHttp callback thread.
     */
    private static class CallbackHandler extends Handler {
        /**
         * Set when an error message is delivered and never cleared, so the handler drops every
         * later message, results included.
         */
        private boolean errored = false;
        private SpeakerListener listener;

        CallbackHandler(Context context) {
            super(context.getMainLooper());
        }

        void setListener(SpeakerListener value) {
            this.listener = value;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive before setListener, or after an error, are discarded rather
            // than held for a later listener.
            if (errored || listener == null) {
                return;
            }
            Logger.debug(" handleMessage: " + msg.what);
            switch (msg.what) {
                case CALLBACK_ON_READY_FOR_VOICE_MODELING:
                    listener.onReadyForVoiceModeling();
                    break;
                case CALLBACK_ON_FINISH_OF_MODELING:
                    // The type of msg.obj depends on which send method posted the message, so each
                    // case relies on that pairing: a Map here, an Error, a byte[] or a List below.
                    listener.onFinishOfModeling(JsonUtils.cast(msg.obj));
                    break;
                case CALLBACK_ON_END_OF_VOICE:
                    listener.onEndOfVoice();
                    break;
                case CALLBACK_ON_ERROR:
                    errored = true;
                    listener.onError(JsonUtils.cast(msg.obj));
                    break;
                case CALLBACK_ON_BUFFER_RECEIVED:
                    listener.onBufferReceived(JsonUtils.cast(msg.obj));
                    break;
                case CALLBACK_ON_COLLECTED_AUDIO:
                    listener.onCollectedAudio(JsonUtils.cast(msg.obj));
                    break;
                default:
                    break;
            }
        }

        void sendBuffer(byte[] bytes) {
            // No copy is made, so the listener receives the very array object the caller passed.
            Message.obtain(this, CALLBACK_ON_BUFFER_RECEIVED, bytes).sendToTarget();
        }

        void sendCollectedAudio(List<byte[]> audios) {
            Message.obtain(this, CALLBACK_ON_COLLECTED_AUDIO, audios).sendToTarget();
        }

        void sendReady() {
            Message.obtain(this, CALLBACK_ON_READY_FOR_VOICE_MODELING).sendToTarget();
        }

        void sendEndOfVoice() {
            Message.obtain(this, CALLBACK_ON_END_OF_VOICE).sendToTarget();
        }

        void sendError(Error error) {
            Message.obtain(this, CALLBACK_ON_ERROR, error).sendToTarget();
        }

        void sendResults(Map<String, Object> result) {
            Message.obtain(this, CALLBACK_ON_FINISH_OF_MODELING, result).sendToTarget();
        }
    }

    private CallbackHandler mCallbackHandler;
    /**
     * Caller-supplied options; "phone" is read for both requests and the whole map is handed to
     * the Speex encoder.
     */
    private Map<String, Object> mParams;
    /**
     * Holds the most recent upload response, parsed into a map, or an error result built by
     * JsonUtils.errorResult.
     */
    private static Map<String, Object> mResult = new HashMap<>();
    /**
     * Form fields for the upload; recreated by each constructor call and overwritten field by
     * field on each postData.
     */
    private static Map<String, Object> regParam;
    private AudioController mRegController;
    private AudioSource mAudioInputStream;
    private AudioEncoder mAudioCodec;
    private okhttp3.Call mCall;
    private Call<RandomDigitsBean> mRandomDigitsBeanCall;
    /**
     * Prompt strings from prepare(); entry recordIndex becomes the upload's file id for that step.
     */
    private static String[] digitGroups;
    /**
     * Holds one entry per step; re-recording a step replaces its entry instead of appending a new
     * one.
     */
    private List<byte[]> mEncodeAudios = new ArrayList<>();
    private List<byte[]> mAudios = new ArrayList<>();
    private Error mError = null;
    /**
     * Index of the current step. It selects the prompt in digitGroups and the slot in mAudios and
     * mEncodeAudios. It only advances after the server accepts a step.
     */
    private int recordIndex = 0;
    private ArrayList<AudioPayload> uploadVoiceBeans = new ArrayList<>();

    public SpeakerModeler(Context context, Map<String, Object> params) {
        Logger.info(" SpeakerModeler() ");
        this.mParams = params;
        mCallbackHandler = new CallbackHandler(context);
        regParam = new HashMap<>();
    }

    /**
     * A null listener posts an error. If no listener was set earlier, handleMessage drops that
     * message. If one was, the old listener gets it and the handler stops delivering.
     */
    public void setModelerListener(SpeakerListener listener) {
        Logger.info(" setModelerListener() ");

        if (mCallbackHandler != null) {
            if (listener == null) {
                mCallbackHandler.sendError(new Error(Error.ERROR_DEFAULT_CODE, "SpeakerModelerListener is null"));
                return;
            }
            mCallbackHandler.setListener(listener);
        }
    }

    /**
     * Returns either an Error or the response body parsed into a map. A non-successful response or
     * an IOException leaves the default ERROR_NETWORK. Because execute() is synchronous, the
     * caller waits for the round trip.
     */
    public Object prepare() {
        Logger.debug(" prepare() ");
        Object retVal = new Error(Error.ERROR_NETWORK);
        try {
            String phone = JsonUtils.getString(mParams, "phone", "");
            mRandomDigitsBeanCall = Elvetia.getRandomNum(phone, "2");
            Response<RandomDigitsBean> response = mRandomDigitsBeanCall.execute();
            if (response.isSuccessful()) {
                RandomDigitsBean bean = response.body();
                List<String> digits = bean.digits;
                int size = digits.size();
                digitGroups = new String[size];
                for (int i = 0; i < size; i++) {
                    digitGroups[i] = digits.get(i);
                }
                // initialize() runs later on the main thread, so mRegController stays null until
                // then, and nextStep() called earlier does nothing.
                mCallbackHandler.post(() -> initialize());
                retVal = JsonUtils.parseJson(bean.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error("Exception:" + e.getMessage());
        }
        return retVal;
    }

    /**
     * Records for the current recordIndex. Calling it again after a rejected upload records the
     * same step again, because the index has not moved.
     */
    public void nextStep() {
        Logger.debug(" nextStep() ");
        if (mRegController != null) {
            mRegController.startWorking();
        }
    }

    /**
     * finishWorking sleeps 500 ms before flagging the stop, so this call blocks its thread for
     * that long.
     */
    public void finishStep() {
        Logger.debug(" finishStep() ");
        if (mRegController != null) {
            mRegController.finishWorking();
        }
    }

    public void cancel() {
        Logger.debug(" cancel() ");
        if (mRegController != null) {
            mRegController.cancel();
        }
        // Each call is cancelled only while its isExecuted() still reports false.
        if (mRandomDigitsBeanCall != null && !mRandomDigitsBeanCall.isExecuted()) {
            mRandomDigitsBeanCall.cancel();
        }
        if (mCall != null && !mCall.isExecuted()) {
            mCall.cancel();
        }
    }

    /**
     * Always returns true. Each call replaces the controller, so prepare() must have filled
     * digitGroups before a recording reaches onResults.
     */
    private boolean initialize() {
        Logger.debug(" initialize() " + Thread.currentThread().getName());
        mRegController = new AudioController() {
            @Override
            protected AudioSource createAudioInput() {
                try {
                    mAudioInputStream = new MicrophoneInputStream(Speex.sampleRate);
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.error(e.getMessage());
                    // On failure the listener gets FOS_ERROR_AUDIO, and the method still returns
                    // whatever mAudioInputStream held before (null on a first attempt).
                    mCallbackHandler.sendError(new Error(Error.FOS_ERROR_AUDIO));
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
                    mCallbackHandler.sendError(new Error(Error.FOS_ERROR_AUDIO));
                }
                return mAudioCodec;
            }

            @Override
            protected void onStartWorking() {
                Logger.debug(" didStartWorking ");
                mCallbackHandler.sendReady();
            }

            @Override
            protected void onStopWorking() {
                Logger.debug(" willStopWorking ");
            }

            @Override
            protected void onBufferReceived(byte[] buffer) {
                Logger.debug(" onBufferReceived ");
                mCallbackHandler.sendBuffer(buffer);
            }

            @Override
            protected void onCollectedAudio(byte[] raw) {
                Logger.debug(" onCollectedAudio ");
                // Replace-or-append at recordIndex. With recordIndex 1 and two entries, entry 1 is
                // removed and the new audio goes back at 1. With one entry, add(1, raw) appends.
                if (mAudios.size() > recordIndex) {
                    mAudios.remove(recordIndex);
                }
                mAudios.add(recordIndex, raw);
                // The whole list goes to the listener, not just the new clip.
                mCallbackHandler.sendCollectedAudio(mAudios);
            }

            @Override
            protected void onCollectedEncodedAudio(byte[] encoded) {
                Logger.debug(" onCollectedEncodeAudio ");
                if (mEncodeAudios.size() > recordIndex) {
                    mEncodeAudios.remove(recordIndex);
                }
                mEncodeAudios.add(recordIndex, encoded);
                mCallbackHandler.sendCollectedAudio(mEncodeAudios);
            }

            @Override
            protected void onResults(Map<String, Object> result) {
                Logger.debug(" onResults ");
                // A null result means a clean finish. The controller has already called
                // onCollectedAudio, so mAudios holds this step's raw audio and not its encoded
                // form.
                if (result == null) {
                    uploadVoiceBeans.clear();
                    AudioPayload voiceBean = new AudioPayload();
                    voiceBean.setData(mAudios.get(recordIndex));
                    voiceBean.setVoiceType("speech");
                    voiceBean.setFileId(digitGroups[recordIndex]);
                    uploadVoiceBeans.add(voiceBean);
                    postData();
                } else if (result.get("error") != null) {
                    // Recording errors reach the listener through onFinishOfModeling as a map with
                    // an "error" key, not through onError.
                    mCallbackHandler.sendResults(result);
                }
            }

            @Override
            protected void onFinishWorking() {
                Logger.debug(" didStopWorking ");
                mCallbackHandler.sendEndOfVoice();
            }
        };
        return true;
    }

    private void postData() {
        Logger.debug(" postData() ");
        String phone = JsonUtils.getString(mParams, "phone", "");
        regParam.put("phone", phone);
        regParam.put("speech_format", "wav");
        regParam.put("machine", DeviceInfo.getDeviceDescription());
        // The server's step number is the index plus four: recordIndex 0 sends "4", and 1 sends
        // "5".
        regParam.put("step", "" + (recordIndex + 4));
        // The upload is asynchronous; both callbacks below run on an OkHttp thread and report back
        // through the handler.
        mCall = Elvetia.uploadFile("https://api.voiceprint.example/attendance/v1/" + "regist", regParam, uploadVoiceBeans, null, new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Logger.error("Exception:" + e.getMessage());
                mError = new Error(Error.ERROR_NETWORK);
                mCallbackHandler.sendResults(JsonUtils.errorResult(mError));
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                Logger.debug("onResponse:");
                if (response.body() != null) {
                    try {
                        String jsonResult = response.body().string();
                        JSONObject object = new JSONObject(jsonResult);
                        mResult = JsonUtils.parseJson(jsonResult);
                        // Any other code still reaches the listener as a result, and the index
                        // stays put, so the same prompt is recorded again.
                        if ("0".equals(object.optString("code"))) {
                            recordIndex++;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.error("Exception:" + e.getMessage());
                        mError = new Error(Error.FOS_ERROR_BAD_JSON);
                        mResult = JsonUtils.errorResult(mError);
                    } finally {
                        // Closes the body even when JSON parsing fails.
                        response.body().close();
                    }
                } else {
                    mError = new Error(Error.ERROR_NETWORK);
                    mResult = JsonUtils.errorResult(mError);
                }
                // Each path through onResponse sends exactly one result, built from a success, a
                // parse failure or an empty body.
                mCallbackHandler.sendResults(mResult);
            }
        });
    }
}
