/*
 * Runs a three-round face-and-voice registration screen: each round builds a new Register,
 * prepares it on a worker thread to fetch random digits, then waits until the phone is held
 * upright before starting face detection. Face status callbacks drive the on-screen tips. Once the
 * face has stayed in position for a second, a voice prompt plays, the digits appear, and a
 * four-second reading window records audio. Each round ends in the listener's onFinish, which
 * either advances stepIndex or shows an error dialog. All of this is coordinated through one
 * main-thread Handler, the shared FaceState, and a set of per-round flags that resetRegister
 * clears.
 */
package com.elvetia.attendance.act;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.google.gson.Gson;
import com.elvetia.attendance.R;
import com.elvetia.attendance.util.AppUtils;
import com.elvetia.attendance.util.BitmapUtil;
import com.elvetia.attendance.util.DebugFlags;
import com.elvetia.attendance.util.FaceState;
import com.elvetia.attendance.util.FormatUtils;
import com.elvetia.attendance.util.IntentUtils;
import com.elvetia.attendance.util.LocationHelper;
import com.elvetia.attendance.util.ScreenUtils;
import com.elvetia.attendance.util.SoundPlayer;
import com.elvetia.attendance.util.ToastUtil;
import com.elvetia.attendance.view.OtpView;
import com.elvetia.attendance.view.WaveView;
import com.elvetia.lib.Error;
import com.elvetia.lib.Register;
import com.elvetia.lib.network.model.BaseResponseBean;
import com.elvetia.lib.network.model.RandomDigitsBean;
import com.elvetia.lib.ui.view.CameraPreview;
import com.elvetia.lib.util.JsonUtils;
import com.elvetia.lib.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplexRegAct extends BaseActivity implements
		SensorEventListener, View.OnClickListener {
	/**
	 * Static, so it is shared by every instance of this activity. It is set to Working only in
	 * onSensorChanged and goes back to Idle on cancel, timeout, finishing capture or exit.
	 */
	private static FaceState state = FaceState.Idle;// 注册模块的状态
	private WaveView waveView;
	private OtpView otpView;
	private ImageView faceOutline;
	private CameraPreview cameraPreview;
	private TextView tipsView;
	private ProgressBar progressBar;

	/**
	 * Counts rounds the server has accepted. It only goes up after a response with code "0", and 3
	 * means all rounds are done.
	 */
	private int stepIndex = 0;// 开始进行复合注册时stepIndex设置为0
	private int failedCount = 0;// 记录人脸数未变化的次数
	/**
	 * Face count from the previous status callback, compared with the current one to detect a
	 * frozen count.
	 */
	private int lastFaceCount;
	private String userName;
	private String phone;
	private String regFlag;

	/**
	 * Start of the current run of status callbacks that passed every position check in updateTips.
	 */
	private long faceStableTime = 0;
	/**
	 * Set when the speaker phase starts; faceReady needs a face seen more than 500 ms after this.
	 */
	private long faceStartTime;
	/**
	 * Throttles orientation processing to at most once per 500 ms.
	 */
	private long lastOrientationTime;
	private boolean cancelled;// 用户返回
	private boolean timedOut = false;// 模块超时
	private boolean needLogin = false;// 需要重新登录

	private boolean readingStarted = false;// 进入朗读的状态
	private boolean stableFlag = false;// 保持稳定
	private boolean phoneVertical = false;// 手机垂直拿着
	private boolean workingStarted;// 已开始人脸检测
	private boolean readPromptShown = false;// 已提示进入数字认证
	private Register register;
	private Register.RegisterType registerType = Register.RegisterType.REGISTER_TYPE_SPEAKER_AND_FACE;
	/**
	 * True only after prepareRegister succeeded; orientation readings are ignored until then.
	 */
	private boolean ready = false;
	private SensorManager sensorManager;
	/**
	 * Latest copies of sensor readings. Both arrays must be non-null before a rotation matrix is
	 * computed.
	 */
	private float[] accelValues;
	private float[] magnetValues;
	private Sensor accelerometer;
	private Sensor magnetometer;
	private boolean speakerStarted;

	private SoundPlayer promptPlayer;
	private boolean faceReady = false;
	private boolean faceFailed = false;
	/**
	 * First entry of the digit list from the prepare response, shown to the user to read aloud.
	 */
	private String randomDigit;
	private String company;
	private String department;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					ready = true;
					dismissLoading();
					// Ten-second limit to get into position. startReading, onFinish, onPause and
					// the exit paths remove it by clearing the handler; if it still fires,
					// onTimeOut decides what happens.
					handler.postDelayed(this::checkTimeOut, 10000L);
					break;
				case 2:
					otpView.showText(true);
					ToastUtil.showToast((String) msg.obj);
					finish();
					break;
			}
		}

		private void checkTimeOut() {
			if (!cancelled && !isFinishing()) {
				onTimeOut();
			}
		}
	};

	/**
	 * Only face status, audio buffers and the final result are acted on. Face status is dropped
	 * unless capture is Working and the user has not backed out.
	 */
	private Register.RegisterListener registerCallback =
			new Register.RegisterListener() {
				@Override
				public void onReady() {
				}

				@Override
				public void onError(Error error) {
				}

				@Override
				public void onNewFaceStatus(Map<String, Object> statusValue) {
					if (state == FaceState.Working && !cancelled) {
						onFaceDetected(statusValue);
					}
				}

				@Override
				public void onBufferReceived(byte[] buffer) {
					if (state == FaceState.Working) {
						// Live audio samples feed the wave animation during the reading window.
						waveView.setWaveData(buffer);
					}
				}

				@Override
				public void onImagesCollected(List<byte[]> cachedImages) {
				}

				@Override
				public void onAudioCollected(List<byte[]> cachedAudios) {
				}

				@Override
				public void onFinish(Map<String, Object> response) {
					// 移除所有未执行任务
					handler.removeCallbacksAndMessages(null);
					// The presence of an "error" entry chooses the failure path; otherwise
					// "rawJSONString" carries the server's JSON reply.
					if (response.get("error") != null) {
						Error error = (Error) response.get("error");
						handleRegisterError(error);
					} else {
						String successResultString = (String) response.get("rawJSONString");
						handleSignupResponse(successResultString);
					}
				}

				@Override
				public void onEndOfFace() {

				}
			};

	/**
	 * Reports the failure to analytics and shows an error dialog whose buttons are handled by
	 * onClick.
	 */
	private void handleRegisterError(Error error) {
		dismissLoading();

		// A cancel error caused by onFaceDetected cancelling the register itself (faceFailed set)
		// is reported as a face collection error instead.
		if (error.errorCode == Error.FOS_ERROR_CANCELED && faceFailed) {
			// 前端已判定人脸检测失败时改用601错误
			error = new Error(Error.FOS_ERROR_FACE_COLLECT);
			MobclickAgent.onEvent(context, "compound_signup_failed", AppUtils.createSignedParams(error.toString(), phone));
			showErrorDialog(getString(R.string.operate_error),
					error.errorDescription, this);
		} else {
			MobclickAgent.onEvent(context, "compound_signup_failed", AppUtils.createSignedParams(error.toString(), phone));
			showErrorDialog(getString(R.string.operate_error),
					error.errorDescription, this);
		}
	}

	/**
	 * Code "0" counts a round as passed. For example, stepIndex 0 becomes 1, the bar shows 1, and
	 * the dialog says 3 - 1 = 2 rounds remain. On the third success stepIndex becomes 3, the user
	 * details are stored in configStore, and the success dialog is shown.
	 */
	private void handleSignupResponse(String successResultString) {
		BaseResponseBean registerResultBean = new Gson().fromJson(successResultString, BaseResponseBean.class);
		if ("0".equals(registerResultBean.code)) {

			MobclickAgent.onEvent(context, "compound_signup_succeed", AppUtils.createSignedParams("复合注册成功", phone));
			//手动判断是否注册结束
			if (stepIndex != 2) {
				dismissLoading();
				stepIndex++;
				progressBar.setProgress(stepIndex);
				showResultDialog(FormatUtils.format(
						getString(R.string.reg_process), 3 - stepIndex));
			} else {
				stepIndex++;
				progressBar.setProgress(stepIndex);
				//保存用户信息
				configStore.putString("name", userName);
				configStore.putString("phone", phone);
				configStore.putString("company", company);
				configStore.putString("depart", department);
				configStore.putString("flag", regFlag);
				dismissLoading();
				LocationHelper.getInstance().stopLocation();

				showResultDialog(getString(R.string.reg_success));
			}

		} else {
			MobclickAgent.onEvent(context, "compound_signup_failed", AppUtils.createSignedParams(registerResultBean.toString(), phone));
			dismissLoading();
			// Code "-3" sets needLogin, so the retry button in the error dialog goes to login
			// instead of restarting the round.
			if (registerResultBean.code.equals("-3")) {
				needLogin = true;
			}
			showErrorDialog(getString(R.string.operate_error),
					registerResultBean.msg, this);

		}
	}

	/**
	 * Used by the exit confirmation dialog from handleExit. Cancel means keep registering and
	 * starts the current round again; OK leaves the screen.
	 */
	private View.OnClickListener cancelClickListener = v -> {
		switch (v.getId()) {
			case R.id.layout_dialog_small_tv_cancel:
				handler.removeCallbacksAndMessages(null);
				dismissErrorDialog();
				resetRegister();
				break;
			case R.id.layout_dialog_small_tv_ok:
				dismissErrorDialog();
				finish();
				break;
		}
	};

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (statusBarTint != null) {
			statusBarTint.setTintEnabled(false);
		}
		needLogin = false;
		setContentView(R.layout.act_complex_reg);
		setUpScreen();

	}

	/**
	 * Reads the user details from the launching intent; they must be set before
	 * buildRegisterParams runs in resetRegister.
	 */
	private void setUpScreen() {
		stepIndex = 0;
		faceOutline = findViewById(R.id.face_outline);
		cameraPreview = findViewById(R.id.camera_view);
		tipsView = findViewById(R.id.act_complex_reg_tv_tips);
		waveView = findViewById(R.id.act_complex_reg_wav_view);
		otpView = findViewById(R.id.act_complex_reg_tv_otp_view);
		TextView tvBack = findViewById(R.id.act_complex_reg_tv_back);
		progressBar = findViewById(R.id.act_complex_reg_pb_progress);
		faceOutline.setImageBitmap(BitmapUtil.decodeResource(R.drawable.face_white));
		Intent intent = getIntent();
		userName = intent.getStringExtra("name");
		company = intent.getStringExtra("company");
		department = intent.getStringExtra("depart");
		phone = intent.getStringExtra("phone");
		regFlag = intent.getStringExtra("flag");
		tvBack.setOnClickListener(this);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// The SoundPlayer's completion listener calls onPromptDone, which links the end of a
		// prompt to the start of recording.
		promptPlayer = new SoundPlayer(context, "tip_read.wav", "tip_stop.wav", streamId -> onPromptDone(streamId));
	}

	/**
	 * Vibrates and opens the speaker phase and wave display after the prompt ends, unless the user
	 * has already backed out.
	 */
	private void onPromptDone(final int streamId) {
		if (cancelled) {
			return;
		}
		vibrator.vibrate(80);
		startSpeakerPhase();
		startWave();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_complex_reg;
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The non-short-circuit & makes both registrations run even if the first one fails. A
		// failure only changes the tip text; the round still starts.
		boolean registered = sensorManager.registerListener(this, accelerometer,
				SensorManager.SENSOR_DELAY_UI)
				& sensorManager.registerListener(this,
				magnetometer, SensorManager.SENSOR_DELAY_UI);
		if (!registered) {
			tipsView.setText(getString(R.string.focus_center));
		}
		resetRegister();
	}

	/**
	 * Starts a round from scratch. It clears every per-round flag and builds a new Register, whose
	 * "index" comes from the current stepIndex. The loading indicator stays up until the handler
	 * receives message 1.
	 */
	private void resetRegister() {
		Logger.debug(" initRegister() ");
		showLoading();
		ready = false;
		phoneVertical = false;
		workingStarted = false;
		readingStarted = false;
		cancelled = false;
		speakerStarted = false;
		readPromptShown = false;
		timedOut = false;
		faceFailed = false;
		faceReady = false;
		failedCount = 0;

		faceOutline.setImageBitmap(BitmapUtil.decodeResource(R.drawable.face_white));
		waveView.setVisibility(View.GONE);
		tipsView.setVisibility(View.GONE);
		cameraPreview.setKeepScreenOn(true);
		cameraPreview.showFaceObjects(false, false);

		register = new Register(this, cameraPreview, buildRegisterParams());
		register.setRegisterListener(registerCallback);
		// prepare runs off the main thread, and its result comes back only through handler
		// messages.
		new Thread(this::prepareRegister).start();
	}

	/**
	 * Posts what 1 when the server code is "0", and what 2 with the server message or the error
	 * description otherwise. A result that is neither a Map nor an Error posts nothing, leaving
	 * the loading state in place.
	 */
	private void prepareRegister() {
		Object result = register.prepare();
		if (result instanceof Map) {
			Map<String, Object> response = JsonUtils.cast(result);
			String rawJSONString = (String) response.get("rawJSONString");
			RandomDigitsBean randomDigitsBean = new Gson().fromJson(rawJSONString, RandomDigitsBean.class);

			if ("0".equals(randomDigitsBean.code)) {
				randomDigit = randomDigitsBean.digits.get(0);
				Message.obtain(handler, 1, response.get("rawJSONString")).sendToTarget();
			} else {
				Message.obtain(handler, 2, randomDigitsBean.msg).sendToTarget();
			}
		} else if (result instanceof Error) {
			Message.obtain(handler, 2, ((Error) result).errorDescription).sendToTarget();
		}
	}

	/**
	 * index is 1-based: after one accepted round, stepIndex 1 sends index 2.
	 */
	private Map<String, Object> buildRegisterParams() {
		Map<String, Object> params = new HashMap<>();
		// 注册模块的类型
		params.put("registerType", registerType);
		// 用户的手机号码
		params.put("phone", phone);
		// 用户录入的标记
		params.put("flag", regFlag);
		//用户注册的次数
		params.put("index", stepIndex + 1);
		return params;

	}

	/**
	 * Runs for each face status while Working. After faceReady, an unchanged face count increments
	 * failedCount. For example, counts 1,1,1,1,1 reach 4 on the fifth callback, which cancels the
	 * register and sets faceFailed.
	 */
	private void onFaceDetected(Map<String, Object> value) {
		int faceNumber = (int) value.get("faceCount");
		if (faceReady) {
			if (faceNumber != lastFaceCount) {
				failedCount = 0;
			} else {
				failedCount++;
			}
		}
		Logger.debug(" detectedFailedCount:" + Thread.currentThread().getName());
		//等于4时需要主动停止人脸注册
		if (failedCount >= 4 && state == FaceState.Working) {
			state = FaceState.Idle;
			failedCount = 0;
			faceFailed = true;
			if (register != null) {
				register.cancel();
				register = null;
			}
		}
		// faceReady needs both the speaker phase started and a face seen more than 500 ms
		// afterwards; the outline then switches to the highlighted image.
		if (speakerStarted && faceNumber > 0) {
			if (System.currentTimeMillis() - faceStartTime > 500) {
				faceReady = true;
				faceOutline.setImageBitmap(BitmapUtil.decodeResource(R.drawable.face_light));
			}
		}
		lastFaceCount = faceNumber;
		// Once reading has begun, the tip stays on the read instruction.
		if (readingStarted) {
			return;
		}
		updateTips(value);
	}

	/**
	 * Checks in a fixed order so that only the first problem is shown. Any failing check resets
	 * stableFlag. When every check passes on consecutive callbacks spanning at least 1000 ms,
	 * startReading is called.
	 */
	private void updateTips(Map<String, Object> value) {
		String tip;
		if (!phoneVertical) {// 如果手机没有垂直拿着
			tip = getString(R.string.tips_vertical_phone);
			stableFlag = false;
		} else if ((Boolean) value.get("is_detected_face")) {
			if ((int) value.get("area_large") == 0) {
				tip = getString(R.string.tips_area_large);
				stableFlag = false;
			} else if ((int) value.get("area_small") == 0) {
				tip = getString(R.string.tips_area_small);
				stableFlag = false;
			} else if ((int) value.get("posture") == 0) {
				tip = getString(R.string.tips_posture);
				stableFlag = false;
			} else if (!(boolean) value.get("is_range")) {
				tip = getString(R.string.tips_rang);
				stableFlag = false;
			} else if ((boolean) value.get("is_multi_face")) {
				tip = getString(R.string.tips_multi_face);
				stableFlag = false;
			} else {
				tip = getString(R.string.tips_keep);
				if (!stableFlag) {
					stableFlag = true;
					faceStableTime = System.currentTimeMillis();
				} else {
					if (System.currentTimeMillis() - faceStableTime >= 1000) {
						startReading();
					}
				}
			}
		} else {
			tip = getString(R.string.tips_rang);
			stableFlag = false;
		}
		showTip(tip);
	}

	/**
	 * Clearing the handler here removes the ten-second timeout. The prompt and delayed digit
	 * display happen only once per round, guarded by readPromptShown.
	 */
	private void startReading() {
		handler.removeCallbacksAndMessages(null);
		readingStarted = true;
		stableFlag = false;
		showTip(getString(R.string.tips_read));
		if (readPromptShown) {
			return;
		}
		readPromptShown = true;
		promptPlayer.playFirst();
		// The digits appear 1400 ms after the first prompt starts.
		handler.postDelayed(this::showDigits, 1400);
	}

	private void showDigits() {
		if (cancelled) {
			return;
		}
		otpView.setAnimateTxt(randomDigit);
		otpView.showText(true);
	}

	/**
	 * An empty or null tip hides the view instead of showing blank text.
	 */
	private void showTip(String tip) {
		if (!TextUtils.isEmpty(tip)) {
			tipsView.setVisibility(View.VISIBLE);
			tipsView.setText(tip);
		} else {
			tipsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Cancels a working capture. Unless the pause came from the timeout screen, the activity also
	 * finishes, so leaving for any other reason abandons registration.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Logger.debug(" onPause() ");
		sensorManager.unregisterListener(this);
		// 传入null时注销所有Callback和消息
		handler.removeCallbacksAndMessages(null);
		if (register != null && state == FaceState.Working) {
			Logger.debug(" mRegister.cancel() ");
			state = FaceState.Idle;
			register.cancel();
			register = null;
		}
		if (!timedOut) {
			finish();
		}
	}

	private void startWave() {
		waveView.setVisibility(View.VISIBLE);
		waveView.start();
		otpView.startFill();
	}

	/**
	 * Ends capture through finishWorking rather than cancel, so the register can send the result.
	 * The second prompt follows 500 ms later.
	 */
	private void stopFaceCapture() {
		if (state == FaceState.Working) {
			state = FaceState.Idle;
			if (register != null) {
				register.finishWorking();
			}
		}
		otpView.finish(OtpView.FillMode.FILL_AFTER);
		waveView.setVisibility(View.GONE);
		handler.postDelayed(this
				::onReadFinished, 500);

	}

	/**
	 * Plays the stop prompt and shows loading while the result is awaited in onFinish.
	 */
	private void onReadFinished() {
		if (cancelled) {
			return;
		}
		promptPlayer.playSecond();
		vibrator.vibrate(80);

		showLoading();
	}

	/**
	 * Without a register, for example after a cancel, nothing starts. The image cache is cleared
	 * before the speaker phase. Reading lasts 4000 ms, and then onSpeakerTimeout closes capture.
	 */
	private void startSpeakerPhase() {
		if (register == null) {
			return;
		}
		if (state == FaceState.Working) {
			register.clearImageCache();
			register.startSpeakerWorking();
		}
		speakerStarted = true;
		faceStartTime = System.currentTimeMillis();
		handler.postDelayed(this::onSpeakerTimeout, 4000);
	}

	private void onSpeakerTimeout() {
		if (cancelled) {
			return;
		}
		stopFaceCapture();
	}

	// 外部调用但没实现功能
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Drops pending handler steps so none run after destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.debug("onDestroy()");
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Also receives clicks from the result dialog and from error dialogs opened with this as
	 * listener. Here small-dialog cancel leaves the screen, while OK retries the round or goes to
	 * login when needLogin is set.
	 */
	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
			case R.id.act_complex_reg_tv_back:
				handleExit();
				break;
			case R.id.layout_dialog_complex_reg_tv_ok:
				otpView.reset();
				// 完成所有的注册步骤，跳转到home界面
				if (stepIndex == 3) {
					dialog.dismiss();
					//保存用户信息
					configStore.putString("name", userName);
					IntentUtils.startActivityFinish(ComplexRegAct.this.context, HomeAct.class, true);
					// 没有完成所有注册步骤，页面从新的跳转到注册界面
				} else {
					dialog.dismiss();
					resetRegister();
				}
				break;
			case R.id.layout_dialog_small_tv_cancel:
				dismissErrorDialog();// 返回界面
				finish();
				break;
			case R.id.layout_dialog_small_tv_ok:
				otpView.reset();
				dismissErrorDialog();// 失败从新注册
				if (needLogin) {
					IntentUtils.startActivityFinish(context, LoginAct.class, true);
				} else {
					resetRegister();
				}
				break;
		}
	}

	/** 人脸识别操作，如果超时，直接跳转页面，停止识别 */
	private void onTimeOut() {
		// Does nothing if face capture already failed. If the face is steady, or the read prompt
		// was never reached, the round is abandoned and the timeout screen opens.
		Logger.debug(" doTimeOut() ");
		if (faceFailed) {
			return;
		}
		if (stableFlag) {
			readPromptShown = true;
			showTimeOut();
			return;
		}
		if (!readPromptShown) {
			showTimeOut();
		}
	}

	/**
	 * timedOut is set before leaving so onPause does not also finish the activity.
	 */
	private void showTimeOut() {
		state = FaceState.Idle;
		if (register != null) {
			register.cancel();
			register = null;
		}

		timedOut = true;
		tipsView.setVisibility(View.GONE);
		tipsView.setText("");
		IntentUtils.startActivityFinish(context, TimeOutAct.class, false);
	}

	/**
	 * Result dialog, kept in a field so the OK handler in onClick can dismiss it.
	 */
	private AlertDialog dialog;// 提示框

	/**
	 * Non-cancellable dialog showing the round result; its OK button is handled by onClick.
	 */
	private void showResultDialog(String resultMessage) {
		dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		View dialogView = LayoutInflater.from(context).inflate(
				R.layout.layout_dialog_complex_reg, null);
		dialog.setContentView(dialogView);
		dialog.setCancelable(false);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// Half the screen width plus 200 px; for example, a 1080 px wide screen gives 740.
		params.width = ScreenUtils.getScreenWidth() / 2+200;
		dialog.getWindow().setAttributes(params);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(dialog -> {
			this.dialog.dismiss();
			ComplexRegAct.this.finish();

		});
		TextView tvMessage = (TextView) dialogView
				.findViewById(R.id.layout_dialog_complex_reg_tv_msg);
		TextView tvOk = (TextView) dialogView
				.findViewById(R.id.layout_dialog_complex_reg_tv_ok);
		tvOk.setOnClickListener(this);
		tvMessage.setText(resultMessage);
	}

	/**
	 * The hardware back key goes through the same exit logic as the on-screen back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sets cancelled first so delayed steps return early. Before any round has been accepted it
	 * simply leaves. Otherwise it stops capture and asks for confirmation, showing 3 - stepIndex
	 * remaining rounds; for example, 2 when stepIndex is 1.
	 */
	private void handleExit() {
		cancelled = true;
		ready = false;
		if (stepIndex == 0) {
			dismissErrorDialog();

			if (register != null) {
				register.cancel();
			}
			finish();
		} else {
			dismissLoading();
			state = FaceState.Idle;
			otpView.reset();

			handler.removeCallbacksAndMessages(null);
			if (register != null) {
				register.cancel();
			}

			showErrorDialog(getString(R.string.tips), FormatUtils.format(
					getString(R.string.reg_process_remain), 3 - stepIndex),
					cancelClickListener);
		}
	}

	/**
	 * Keeps the latest accelerometer and magnetometer values. At most every 500 ms it computes the
	 * pitch. The first upright reading after the register is ready starts face detection, and
	 * tilting away before reading marks the phone as not vertical.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		Logger.debug(" onSensorChanged() ");
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelValues = event.values.clone();
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magnetValues = event.values.clone();
		}
		// 如果获取到了值
		if (accelValues != null && magnetValues != null) {
			// The timestamp updates only when both readings exist, so the throttle begins with the
			// first full pair.
			if (System.currentTimeMillis() - lastOrientationTime <= 500) {
				return;
			}
			lastOrientationTime = System.currentTimeMillis();
			float[] rotationMatrix = new float[9];
			float[] inclinationMatrix = new float[9];
			/*getRotationMatrix返回false时导致无法获取方向*/
			if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues,
					magnetValues)) {
				// Orientation is ignored until prepare has succeeded.
				if (!ready) {
					return;
				}// 矩阵转方向角
				float[] orientation = new float[3];
				SensorManager.getOrientation(rotationMatrix, orientation);
				float pitch = orientation[1];
				// Pitch is in radians; the accepted range is roughly -97° to -63°.
				if (pitch < -1.1F && pitch > -1.7F) {// 人脸正对手机
					phoneVertical = true;
					if (!workingStarted) {
						// Starts face detection only once per round, and only from Idle with a
						// live register.
						if (register == null || state != FaceState.Idle) {
							return;
						}
						state = FaceState.Working;
						workingStarted = true;
						register.startFaceWorking();
					}
				} else {// 手机没有处于正对人脸位置的时候
					// After reading starts, tilting no longer changes phoneVertical; after the
					// speaker phase starts, the tip is no longer shown.
					if (!readingStarted) {
						phoneVertical = false;
						if (!speakerStarted) {
							tipsView.setVisibility(View.VISIBLE);
							tipsView.setText(getString(R.string.tips_vertical_phone));// 请保持手机垂直
						}
					}
				}
			}
		}
	}
}
