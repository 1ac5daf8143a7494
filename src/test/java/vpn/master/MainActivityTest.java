package vpn.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String US = server(1, "us-1", "us", 2, 1, 1, "remote us1.example.net 1194");
    static final String NL = server(3, "nl-1", "nl", 1, 1, 0, "remote nl1.example.net");

    Application app;
    final MockWebServer api = new MockWebServer();
    String servers = "[" + US + "," + NL + "]";
    int serversStatus = 200;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    static String server(int id, String key, String code, long priority, int order, int type, String config) {
        return String.format("{\"id\":%d,\"key\":\"%s\",\"country\":\"Country %s\",\"country_code\":\"%s\","
                + "\"host\":\"%s.example.net\",\"port\":\"%d\",\"type\":%d,\"priority\":%d,\"order\":%d,\"config\":\"%s\"}",
                id, key, code, code, key, 1000 + id, type, priority, order, config);
    }

    @Before
    public void startApi() throws IOException {
        app = RuntimeEnvironment.getApplication();
        api.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/servers"))
                    return new MockResponse().setResponseCode(serversStatus)
                            .setBody("{\"success\":true,\"data\":{\"servers\":" + servers + "}}");
                return new MockResponse().setResponseCode(404);
            }
        });
        api.start(8765);
    }

    @After
    public void stop() throws IOException {
        if (controller != null)
            controller.pause().stop().destroy();
        api.shutdown();
    }

    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    void start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        waitFor(() -> activity.serverProgressBar.getVisibility() == View.GONE);
    }

    @Test
    public void job1StartSelectsTopServer() {
        start();
        assertEquals("Country nl", activity.countryText.getText().toString());
        assertEquals("nl", activity.flagView.getContentDescription());
    }
}
