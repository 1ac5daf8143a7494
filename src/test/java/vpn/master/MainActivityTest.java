/*
 * Robolectric tests that drive MainActivity against a MockWebServer and a bound OpenVPNService.
 * The dispatcher answers /servers, /speedtest and /servers/{id} from the volatile servers list and
 * serversStatus, which tests change mid-run to simulate updates and failures. Each test calls
 * start(), which binds the service, launches the activity and waits for the first server load.
 * connect() then grants VPN permission and runs the service's start command. waitFor pumps the
 * main looper so that callbacks posted there from background threads run, and @After tears the
 * activity and server down so the fixed port is free for the next test.
 */
package vpn.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import free.fast.psiphon.unblock.proxy.vpn.master.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Declared in the order US, DE, NL, the reverse of their sorted order. By priority and then
     * order they sort NL (1,1), DE (1,2), US (2,1). Each remote line names a different host than
     * the host field, so tests can tell which source the profile takes.
     */
    static final String NL = server(3, "nl-1", "nl", 1, 1, 0, "remote nl1.example.net");
    static final String DE = server(2, "de-1", "de", 1, 2, 1, "remote de1.example.net 443");
    static final String US = server(1, "us-1", "us", 2, 1, 1, "remote us1.example.net 1194");

    /**
     * Volatile because the dispatcher reads these fields on MockWebServer's thread while test
     * methods replace them.
     */
    volatile List<String> servers = Arrays.asList(US, DE, NL);
    volatile int serversStatus = 200;
    Application app;
    MockWebServer api;
    ServiceController<OpenVPNService> vpn;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * Builds one server's JSON. A null key is written as bare JSON null, not as a quoted string.
     * The port is 1000+id, so id 3 gives "1003". The \\n sequences become newlines once the JSON
     * is parsed, so config holds the line client followed by the given line.
     */
    static String server(int id, String key, String code, long priority, int order, int type, String config) {
        return String.format("{\"id\":%d,\"key\":%s,\"country\":\"Country %s\",\"country_code\":\"%s\",\"host\":\"%s.example.net\","
                        + "\"port\":\"%d\",\"type\":%d,\"priority\":%d,\"order\":%d,\"config\":\"client\\n%s\\n\"}",
                id, key == null ? null : '"' + key + '"', code, code, code, 1000 + id, type, priority, order, config);
    }

    final Dispatcher answers = new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            String path = request.getPath();
            if (path.equals("/servers"))
                return new MockResponse().setResponseCode(serversStatus)
                        .setBody("{\"success\":true,\"data\":{\"servers\":[" + String.join(",", servers) + "]}}");
            if (path.equals("/speedtest"))
                return new MockResponse().setBody(new Buffer().write(new byte[200000]));
            // Any other path is treated as /servers/{id}. substring(9) drops the nine characters
            // of "/servers/", so /servers/2 gives 2, which is matched against the prefix {"id":2,
            // and the trailing comma keeps id 2 from matching 20.
            for (String server : servers)
                if (server.startsWith("{\"id\":" + path.substring(9) + ","))
                    return new MockResponse().setBody("{\"success\":true,\"data\":{\"server\":" + server + "}}");
            return new MockResponse().setResponseCode(404);
        }
    };

    @Before
    public void startApi() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // VpnStatus is static and outlives each test, so every test starts it at not connected.
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        startApiServer();
    }

    void startApiServer() throws IOException {
        api = new MockWebServer();
        api.setDispatcher(answers);
        // A fixed port lets a test shut the server down and call startApiServer again at the same
        // address.
        api.start(8765);
    }

    @After
    public void stop() throws IOException {
        // controller is null when a test has already destroyed the activity itself, as job13 does.
        if (controller != null)
            controller.pause().stop().destroy();
        api.shutdown();
    }

    /**
     * Polls the condition for up to 5 s and fails with "timed out" after that. Each pass idles the
     * main looper so that Retrofit callbacks and runOnUiThread posts can run.
     */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    String text(TextView view) {
        return view.getText().toString();
    }

    void start() {
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        vpn = Robolectric.buildService(OpenVPNService.class, bind).create();
        // Registers the service's binder for bindService before the activity launches, so the
        // activity's bind reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), vpn.get().onBind(bind));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // Drops any service starts made during launch, so connect() reads only the start that
        // follows the permission result.
        shadowOf(app).clearStartedServices();
        // The progress bar hides once the first server load has finished, whether it succeeded or
        // failed.
        waitFor(() -> activity.serverProgressBar.getVisibility() == View.GONE);
    }

    Intent askPermission() {
        activity.connectButton.performClick();
        // Waits because connect first fetches the chosen server from the API; the permission
        // request is launched only after that response.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Grants the permission with RESULT_OK, checks that the activity then starts OpenVPNService,
     * and delivers that intent to the service's onStartCommand, which reports CONNECTED.
     */
    void connect() {
        shadowOf(activity).receiveResult(askPermission(), Activity.RESULT_OK, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OpenVPNService.class.getName(), started.getComponent().getClassName());
        vpn.withIntent(started).startCommand(0, 1);
    }

    /**
     * NL sorts first (priority 1, order 1), so the first load selects it. The flag's content
     * description is the country code.
     */
    @Test
    public void job1StartSelectsTopServer() {
        start();
        assertEquals("Country nl", text(activity.countryText));
        assertEquals("nl", activity.flagView.getContentDescription());
    }

    @Test
    public void job2ServerListShowsEveryServerAndRefreshes() throws ReflectiveOperationException {
        // Fails the first load with HTTP 500, so opening the server list has to load again once
        // the status is back to 200.
        serversStatus = 500;
        start();
        serversStatus = 200;
        activity.serversLayout.performClick();
        waitFor(() -> activity.serverAdapter.getCount() == 3);
        assertTrue(activity.serversDialog.isShowing());
        // Index 2 is US in the sorted order NL, DE, US.
        View row = activity.serverAdapter.getView(2, null, activity.serversList);
        assertEquals("us", row.findViewById(R.id.flag).getContentDescription());
        assertEquals("Country us", text(row.findViewById(R.id.country)));

        servers = Arrays.asList(US, DE, NL, server(4, "jp-1", "jp", 3, 0, 1, "remote jp1.example.net"));
        // The pull-to-refresh listener is read from SwipeRefreshLayout's private mListener field
        // and called directly, in place of a swipe gesture.
        Field pullListener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pullListener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pullListener.get(activity.serversDialog.findViewById(R.id.pullToRefresh))).onRefresh();
        // Runs main-looper tasks that come due within the next 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> activity.serverAdapter.getCount() == 4);
    }

    @Test
    public void job3ChoosingServerStoresSelectsAndConnects() {
        start();
        activity.serversLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 is DE. Choosing it must store DE's key under last_connected, update the main
        // screen and close the dialog, and connecting afterwards must build the profile from DE.
        activity.serversList.performItemClick(null, 1, 0);
        assertEquals("de-1", com.b.a.a_2.a("last_connected"));
        assertEquals("Country de", text(activity.countryText));
        assertFalse(activity.serversDialog.isShowing());
        askPermission();
        assertEquals("de.example.net", activity.vpnProfile.C);
    }

    @Test
    public void job4ConnectBuildsProfileAndReachesConnected() {
        start();
        connect();
        // Host and port come from the server's host and port fields (nl.example.net, 1003), not
        // from the remote line in its config.
        assertEquals("nl.example.net", activity.vpnProfile.C);
        assertEquals("1003", activity.vpnProfile.B);
        // The allowed set is the app's own package plus the two from AppUtils.getExtraPackages.
        assertEquals(new HashSet<>(Arrays.asList(app.getPackageName(), "com.android.vending", "com.google.android.gms")), activity.vpnProfile.ab);
        assertEquals("Connected", text(activity.connectButton));
        assertTrue(activity.disconnectButton.isEnabled());
    }

    @Test
    public void connectNeedsSelectedServerAndValidConfig() throws InterruptedException, IOException {
        // With the list failing there is no selection, so connect only shows a toast.
        serversStatus = 500;
        start();
        activity.connectButton.performClick();
        assertEquals("Please select server first.", ShadowToast.getTextOfLatestToast());

        // This config has no remote line, so connecting must stop: no permission request, the
        // server-issue toast, and the button back at Connect.
        servers = Arrays.asList(server(5, "xx-1", "xx", 1, 1, 1, "dev tun"));
        serversStatus = 200;
        activity.loadServers();
        waitFor(() -> activity.selectedServer != null);
        activity.connectButton.performClick();
        // The three requests are the failed load at start, loadServers, and connect's fetch of the
        // single server. The sleep gives that response time to be posted before the looper runs
        // it.
        waitFor(() -> api.getRequestCount() == 3);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.we_face_an_issue_in_the_main_server), ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", text(activity.connectButton));

        // With the API down, connect's request itself fails, and the button must be re-enabled
        // with the same toast.
        api.shutdown();
        ShadowToast.reset();
        activity.connectButton.performClick();
        waitFor(() -> activity.connectButton.isEnabled());
        assertEquals(app.getString(R.string.we_face_an_issue_in_the_main_server), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job5PermissionRefusedLeavesNotConnected() {
        start();
        // A refused permission must leave no service started and the screen still showing Connect.
        shadowOf(activity).receiveResult(askPermission(), Activity.RESULT_CANCELED, null);
        assertFalse(VpnStatus.isVPNActive());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Connect", text(activity.connectButton));
        assertFalse(activity.disconnectButton.isEnabled());
    }

    @Test
    public void job6DisconnectStopsVpnAndResets() {
        start();
        connect();
        // Nonzero counts first, so the reset to zero after disconnect is visible.
        VpnStatus.updateByteCount(50000, 50000);
        activity.disconnectButton.performClick();
        // The binder's stop both stops the service and sets the state to NOPROCESS.
        assertTrue(shadowOf(vpn.get()).isStoppedBySelf());
        assertEquals("NOPROCESS", VpnStatus.b());
        assertEquals("Connect", text(activity.connectButton));
        assertFalse(activity.disconnectButton.isEnabled());
        assertEquals("0.0 bit/s", text(activity.upstreamText));
        assertEquals("0.0 B", text(activity.downBandwidthText));
    }

    @Test
    public void job7TrafficShowsSpeedsAndTotals() {
        start();
        // Counts start from zero, with 4096 bytes in and 2048 out. The expected rates equal half
        // of each delta per second: 2048 gives 1024 B/s, which is 8192 bit/s and shows as 8.2
        // kbit/s, and 4096 gives 16.4 kbit/s. The totals are 2048 B = 2.0 KB and 4096 B = 4.0 KB.
        VpnStatus.updateByteCount(0, 0);
        VpnStatus.updateByteCount(4096, 2048);
        assertEquals("8.2 kbit/s", text(activity.upstreamText));
        assertEquals("2.0 KB", text(activity.upBandwidthText));
        assertEquals("16.4 kbit/s", text(activity.downstreamText));
        assertEquals("4.0 KB", text(activity.downBandwidthText));
        // The stored total is 4096 + 2048 = 6144.
        assertEquals(6144, com.b.a.a_2.b("total_transmitted", 0L));
    }

    @Test
    public void job8RatePromptAfterConnectOpensStore() {
        start();
        connect();
        // The rating prompt shows after a connect when is_rating has not been stored.
        assertTrue(activity.rateUsDialog.isShowing());
        activity.rateUsDialog.findViewById(R.id.rate_app).performClick();
        // The store URL is the one AppUtils.openStorePage builds from the package name.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(activity.rateUsDialog.isShowing());
    }

    @Test
    public void job9SharePromptOnceRated() {
        // Stored before launch, so the activity shows the share prompt instead of the rating
        // prompt.
        com.b.a.a_2.a("is_rating", true);
        start();
        connect();
        assertFalse(activity.rateUsDialog.isShowing());
        assertTrue(activity.shareAppDialog.isShowing());
        activity.shareAppDialog.findViewById(R.id.share_dialog).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels inside the chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I use VPN Master, a fast and free VPN. Try it too!", share.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(activity.shareAppDialog.isShowing());
    }

    @Test
    public void job10ServerListHttpErrorShowsOffline() {
        serversStatus = 500;
        start();
        // An HTTP error gives the offline screen: the server-issue toast, "Click to refresh" and
        // the ww flag.
        assertEquals(app.getString(R.string.we_face_an_issue_in_the_main_server), ShadowToast.getTextOfLatestToast());
        assertEquals("Click to refresh", text(activity.countryText));
        assertEquals("ww", activity.flagView.getContentDescription());
    }

    @Test
    public void serverListFailureShowsOfflineWithoutNetworkElseRetries() throws IOException {
        api.shutdown();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The current network is saved so it can be restored later in the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        // With no active network, the failure toast is network_not_available.
        assertEquals(app.getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals("Click to refresh", text(activity.countryText));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.loadServers();
        waitFor(() -> activity.serverProgressBar.getVisibility() == View.GONE);
        // The server comes back only after the failed load has finished, so NL can only be
        // selected if the activity retries by itself.
        startApiServer();
        // Lets retry work that comes due within 500 ms run on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> text(activity.countryText).equals("Country nl"));
    }

    @Test
    public void serversSortByPriorityThenOrderAndOnlyFirstLoadSelects() {
        start();
        // jp has priority 0, so it sorts first despite order 5, giving ids 4, 3, 2, 1.
        servers = Arrays.asList(US, DE, NL, server(4, "jp-1", "jp", 0, 5, 1, "remote jp1.example.net"));
        activity.loadServers();
        waitFor(() -> activity.servers.size() == 4);
        assertEquals(Arrays.asList(4, 3, 2, 1), Arrays.asList(activity.servers.get(0).getId(), activity.servers.get(1).getId(),
                activity.servers.get(2).getId(), activity.servers.get(3).getId()));
        // The selection from the first load must not change when the list is loaded again.
        assertEquals("Country nl", text(activity.countryText));
    }

    @Test
    public void lastConnectedRestoreSkipsServerWithoutKey() {
        // The keyless NL sorts first and would be the default pick. The stored key us-1 must
        // select US, and the null key must not break that lookup.
        servers = Arrays.asList(server(3, null, "nl", 1, 1, 0, "remote nl1.example.net"), US);
        com.b.a.a_2.a("last_connected", "us-1");
        start();
        assertEquals("Country us", text(activity.countryText));
    }

    @Test
    public void job11DisconnectBroadcastResetsScreen() {
        start();
        connect();
        // The broadcast alone, with no button click, must return the screen to its disconnected
        // state.
        app.sendBroadcast(new Intent(MainActivity.disconnectAction));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connect", text(activity.connectButton));
        assertFalse(activity.disconnectButton.isEnabled());
    }

    @Test
    public void job12SpeedTestMeasuresDownload() throws IOException {
        start();
        activity.speedTestButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Builds the speed-test screen from the intent the button started.
        SpeedTestActivity speedTest = Robolectric.buildActivity(SpeedTestActivity.class, intent).setup().get();
        speedTest.findViewById(R.id.start).performClick();
        // Ends with bit/s whatever the prefix; the body is 200000 bytes from /speedtest.
        waitFor(() -> text(speedTest.resultText).endsWith("bit/s"));

        // With the server gone, the next run hits an IOException and shows network_not_available.
        api.shutdown();
        speedTest.findViewById(R.id.start).performClick();
        waitFor(() -> text(speedTest.resultText).equals(app.getString(R.string.network_not_available)));
    }

    @Test
    public void job13LeavingBindsUnbindsAndStopsUnconnectedVpn() {
        // Set to connected before launch, so the first screen shows Connected.
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        start();
        assertEquals("Connected", text(activity.connectButton));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Pausing must unbind the service connection that launch bound.
        controller.pause();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        // Destroying the activity while not connected must stop the service.
        controller.stop().destroy();
        // Set to null so @After does not pause and stop an activity that is already destroyed.
        controller = null;
        assertTrue(shadowOf(vpn.get()).isStoppedBySelf());
        // After destroy, byte counts no longer reach the views, so the upstream text stays at 0.0
        // bit/s.
        VpnStatus.updateByteCount(0, 0);
        VpnStatus.updateByteCount(4096, 2048);
        assertEquals("0.0 bit/s", text(activity.upstreamText));
    }
}
