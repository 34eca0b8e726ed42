package com.elvetia.attendance;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.elvetia.attendance.act.HomeAct;
import com.elvetia.attendance.util.PreferenceHelper;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test setup: a fresh stub server the app is pointed at, the app's singletons cleared
 * between tests, granted permissions, and waiting for asynchronous answers.
 */
public final class TestSupport {
    public static final String STAFF = "13800138001";
    public static final String UNLISTED = "13900000000";

    private TestSupport() {
    }

    /** A fresh stub server for each test, stopped after it. */
    public static final class Stub extends ExternalResource {
        public StubServer server;

        @Override
        protected void before() {
            server = startServer();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** Starts a stub server with fresh state and points the app at it. */
    public static StubServer startServer() {
        StubServer server = StubServer.start(0);
        System.setProperty("elvetia.server", "http://127.0.0.1:" + server.port());
        resetStatic("com.elvetia.attendance.util.LocationHelper", "instance", null);
        resetStatic("com.elvetia.attendance.util.LocationHelper", "latitude", 0.0);
        resetStatic("com.elvetia.attendance.util.LocationHelper", "longitude", 0.0);
        resetStatic("com.elvetia.attendance.util.ActivityStack", "activities", new Stack<Activity>());
        resetStatic("com.elvetia.attendance.fragments.SettingFragment", "prefs", PreferenceHelper.getInstance());
        resetStatic("com.elvetia.attendance.fragments.AttendanceFrag", "isFirstCheck", true);
        resetStatic("com.elvetia.attendance.fragments.AttendanceFrag", "isRequesting", false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return server;
    }

    /** Stores a logged-in user as the login and registration screens do. */
    public static void storeUser(String phone, String name) {
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        prefs.putString("phone", phone);
        prefs.putString("name", name);
        prefs.putString("company", "示例科技有限公司");
        prefs.putString("depart", "研发部");
        prefs.putString("flag", "1");
    }

    /** A GET on the stub server: its answer as text. */
    public static String get(StubServer server, String path) throws IOException {
        try (Response r = new OkHttpClient().newCall(new Request.Builder()
                .url("http://127.0.0.1:" + server.port() + path).build()).execute()) {
            return r.body().string();
        }
    }

    /**
     * A server the app is pointed at in front of the stub: the n-th request whose path ends with
     * the suffix gets the reply, all others pass on to the stub.
     */
    public static HttpServer front(StubServer server, String suffix, int n, String reply) throws IOException {
        HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger seen = new AtomicInteger();
        front.createContext("/", ex -> {
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            if (!ex.getRequestURI().getPath().endsWith(suffix) || seen.incrementAndGet() != n) {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + ex.getRequestURI()).openConnection();
                c.setRequestMethod(ex.getRequestMethod());
                if (ex.getRequestHeaders().containsKey("Content-Type")) {
                    c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
                }
                if ("POST".equals(ex.getRequestMethod())) {
                    c.setDoOutput(true);
                    c.getOutputStream().write(ex.getRequestBody().readAllBytes());
                }
                out = c.getInputStream().readAllBytes();
            }
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        front.start();
        System.setProperty("elvetia.server", "http://127.0.0.1:" + front.getAddress().getPort());
        return front;
    }

    /** Prepares server state only: registration steps (1..3 compound, 4..5 voice) with issued digits. */
    public static void registerAtServer(StubServer server, String phone, int... steps) throws IOException {
        for (int step : steps) {
            String digits = get(server, "/compound_auth/v1/info/digits?num=1&user_name=" + phone)
                    .replaceAll("(?s).*\\[\"(\\d+)\".*", "$1");
            RequestBody bin = RequestBody.create(MediaType.parse("application/octet-stream"), new byte[]{1, 2, 3});
            MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("phone", phone).addFormDataPart("step", String.valueOf(step))
                    .addFormDataPart("face_info", "{}").addFormDataPart("content", digits)
                    .addFormDataPart("image", "f.jpg", bin).addFormDataPart("speech", "s.spx", bin).build();
            try (Response r = new OkHttpClient().newCall(new Request.Builder()
                    .url("http://127.0.0.1:" + server.port() + "/attendance/v1/regist").post(body).build()).execute()) {
                assertTrue(r.body().string().contains("\"code\":\"0\""));
            }
        }
    }

    /** Runs the main looper until the condition holds, letting network threads answer meanwhile. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the home screen on its settings tab, as a user taps it. */
    public static HomeAct openSettings() {
        HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
        home.findViewById(R.id.act_home_rbtn_setting).performClick();
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** The activity the app started last, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates and resumes the activity an intent names, as the system would. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    static void resetStatic(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
