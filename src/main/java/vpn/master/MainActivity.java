/*
 * Drives the main screen of a VPN client: it fetches a server list with Retrofit, lets the user
 * pick a server in a dialog, then fetches that server's config, turns it into an OpenVPN profile,
 * asks for VPN permission and starts the tunnel. Connection state and byte counts come back
 * through VpnStatus listeners, which update the buttons and traffic fields on the UI thread. A
 * binder to OpenVPNService is bound in onResume and unbound in onPause, and it is used to stop the
 * tunnel on disconnect. selectedServer and vpnProfile are shared between the click handlers, the
 * network callbacks and onActivityResult, so a profile must be built before the permission result
 * arrives. Ads, the rating and sharing dialogs, and analytics events hang off the same flow.
 */
package vpn.master;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.RatingEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.haipq.android.flagkit.FlagImageView;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import free.fast.psiphon.unblock.proxy.vpn.master.R;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import vpn.master.Native.App;
import vpn.master.adapter.ServerAdapter;
import vpn.master.api.ServerApi;
import vpn.master.model.Server;
import vpn.master.model.ServerListResponse;
import vpn.master.network.ApiClientFactory;
import vpn.master.utils.AppUtils;

/**
 * onCreate must find the views and build the servers dialog before the first loadServers call,
 * because the load callbacks touch refreshLayout, serverProgressBar, the flag views and
 * serverAdapter.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Action string registered for disconnectReceiver in onCreate; a broadcast carrying it resets
     * the buttons to the disconnected state.
     */
    public static String disconnectAction = "vpn.master.disconnect";
    Dialog serversDialog;
    ListView serversList;
    ServerApi serverApi;
    ServerAdapter serverAdapter;
    /**
     * Backing list handed to ServerAdapter. It is cleared and refilled in place rather than
     * replaced, and item clicks index into it by position.
     */
    List<Server> servers;
    /**
     * Stays true until a reload finds servers already in the list. Only while it is true does a
     * successful load auto-select the first sorted server.
     */
    boolean firstLoad = true;
    PackageManager packageManager;
    List<ApplicationInfo> installedApps;
    /**
     * Filled in onCreate with the system android package plus each installed app that holds
     * INTERNET and whose uid differs from that package's uid.
     */
    Vector<ApplicationInfo> internetApps;
    TextView upstreamText,
        upBandwidthText,
        downstreamText,
        downBandwidthText,
        countryText;
    ProgressBar serverProgressBar;
    Button disconnectButton, connectButton, allowedAppsButton, speedTestButton;
    LinearLayout serversLayout;
    RelativeLayout statisticsLayout;
    FlagImageView flagView;
    /**
     * Server used by the connect flow, which fetches it again by id and replaces this field with
     * the fetched copy on success; its country code is also attached to analytics events.
     */
    Server selectedServer;
    Dialog shareAppDialog;
    Dialog rateUsDialog;
    boolean connectPending = false;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Kept so the auto_connect extra can be read and cleared once servers have loaded; it is
     * reassigned from getIntent in onResume.
     */
    private Intent launchIntent;
    private AdView statusBannerAd;
    private AdView serverListBannerAd;
    private InterstitialAd interstitialAd;
    /**
     * OpenVPN interface
     */
    private IOpenVPNServiceInternal vpnService;
    /**
     * Built in onConnectClicked and consumed in onActivityResult when the permission result
     * arrives, so it must be set before requestVpnPermission runs.
     */
    VpnProfile vpnProfile;


    /**
     * Returns false both when there is no active network and when one exists but is not connected;
     * a failed load uses this to choose between retrying and showing the offline state.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Pull-to-refresh handler; the reload is posted 500 ms later rather than run inline.
     */
    private void onServerRefresh() {
        loadServersDelayed();
    }

    private void initAds() {
        MobileAds.initialize(this, getString(R.string.app_id));
    }

    /**
     * Stops the refresh spinner if the dialog is closed while a load is still running.
     */
    private void onServersDialogDismissed(DialogInterface dialogInterface) {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Sends the share text through a chooser, logs the share, sets has_shared (which the CONNECTED
     * handler checks through a_2.b before offering the share dialog again), then closes the
     * dialog.
     */
    private void shareApp(View v) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_app_text), getString(R.string.app)));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share VPN Master"));


        Answers.getInstance().logShare(new ShareEvent());
        com.b.a.a_2.a("has_shared", true);
        hideShareDialog();
    }

    /**
     * Reloads when the dialog opens on an empty list, for example after the first load failed.
     */
    private void onServersDialogShown(DialogInterface dialogInterface) {
        if (servers.size() == 0)
            loadServers();
    }

    /**
     * Sets is_rating to true; once it is set, the CONNECTED handler stops offering the rate
     * dialog.
     */
    private void onRateUsClicked(View view) {
        AppUtils.openStorePage(this);

        Answers.getInstance().logRating(new RatingEvent());
        com.b.a.a_2.a("is_rating", true);
        hideRateDialog();
    }

    /**
     * Sets is_rating in the same way as the rate button, but logs no rating event.
     */
    private void onRateLaterClicked(View view) {
        AppUtils.openStorePage(this);

        com.b.a.a_2.a("is_rating", true);
        hideRateDialog();
    }

    private void openSpeedTest(View v) {
        startActivity(new Intent(this, SpeedTestActivity.class));
    }

    private static void onAllowedAppsClicked(View v) {

    }

    /**
     * Calls ProfileManager.b first, then makes the service call if a binder is held, then logs
     * analytics and resets the buttons. A null binder skips the service call, and a
     * RemoteException is only logged, so the buttons reset on every path.
     */
    private void onDisconnectClicked(View view) {
        ProfileManager.b(this);

        if (vpnService != null) {
            try {
                vpnService.b(false);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
        }

        if (selectedServer != null) {
            Answers.getInstance().logCustom(new CustomEvent("user disconnect")
                    .putCustomAttribute("country", selectedServer.getCountryCode()));
        }

        setConnectedState(false);
    }

    /**
     * Fetches a fresh copy of the selected server by id, parses its config into a VpnProfile,
     * adjusts and stores it, then asks for VPN permission; the tunnel itself starts later in
     * onActivityResult. With no server selected, only a toast is shown.
     */
    private void onConnectClicked(View view) {

        if (selectedServer != null) {
            Answers.getInstance().logCustom(new CustomEvent("connect")
                    .putCustomAttribute("country", selectedServer.getCountryCode()));

            serverApi.getServer(String.valueOf(selectedServer.getId())).enqueue(new Callback<ServerListResponse>() {
                @Override
                public void onResponse(Call<ServerListResponse> call, Response<ServerListResponse> response) {
                    if (response.isSuccessful()) {
                        Server server = response.body().getData().getServer();
                        // A null server logs an error event and falls through to the toast and
                        // button reset below.
                        if (server != null) {
                            selectedServer = server;

                            ConfigParser cp = new ConfigParser();
                            try {
                                StringReader sr = new StringReader(selectedServer.getConfig());
                                cp.parseConfig(sr);
                                // A parse or conversion failure throws IOException or
                                // ConfigParseError, which the catch blocks below print before
                                // falling through to the toast.
                                VpnProfile np = cp.convertProfile();

                                np.e = Build.MODEL;

                                // checkProfile returns a string resource id. Any id other than
                                // no_error_found becomes a RemoteException carrying that message,
                                // so a bad profile takes the same failure path as a parse error.
                                if (np.checkProfile(MainActivity.this) != R.string.no_error_found)
                                    throw new RemoteException(getString(np.checkProfile(MainActivity.this)));

                                np.ae = getPackageName();

                                // C and B take the fetched server's host and port; ab is then
                                // cleared and refilled, starting with this app's package name.
                                np.C = selectedServer.getHost();
                                np.B = selectedServer.getPort();

                                np.ab.clear();
                                np.ab.add(getPackageName());

                                // Only servers of type 0 also add the extra package names from
                                // AppUtils to ab.
                                if (selectedServer.getType() == 0) {
                                    np.ab.addAll(AppUtils.getExtraPackages());
                                }

                                ProfileManager.b(MainActivity.this, np);

                                np.checkProfile(MainActivity.this);
                                // Stored in the field before requestVpnPermission so that
                                // onActivityResult starts this profile.
                                vpnProfile = np;
                                requestVpnPermission();
                                // Returning skips the toast and the button reset, so the button
                                // stays in the connecting state until a state update arrives.
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (ConfigParser.ConfigParseError e) {
                                e.printStackTrace();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else
                            Answers.getInstance().logCustom(new CustomEvent("error").putCustomAttribute("connect", "server == null"));
                    } else
                        Answers.getInstance().logCustom(new CustomEvent("error").putCustomAttribute("connect", "is not Successful"));

                    // Only a failed fetch or profile gets here.
                    Toast.makeText(MainActivity.this, getString(R.string.we_face_an_issue_in_the_main_server), Toast.LENGTH_SHORT).show();
                    setConnectButtonState(true);
                }

                @Override
                public void onFailure(Call<ServerListResponse> call, Throwable t) {
                    // A transport failure of the fetch gets the same toast and re-enabled button
                    // as a bad response.
                    Toast.makeText(MainActivity.this, getString(R.string.we_face_an_issue_in_the_main_server), Toast.LENGTH_SHORT).show();
                    setConnectButtonState(true);
                }
            });

            // The button is disabled and shows "connecting" as soon as the request is queued. It
            // is re-enabled through setConnectedState when a state update arrives, or when the
            // request fails.
            setConnectButtonState(false);
        } else
            Toast.makeText(MainActivity.this, "Please select server first.", Toast.LENGTH_SHORT).show();
    }

    private void onServersClicked(View view) {
        showServersDialog();
    }

    /**
     * Linear search by key that returns -1 when nothing matches; for keys a, b, c and val b it
     * returns 1. An entry whose getKey().equals throws NullPointerException, such as one with a
     * null key, is skipped instead of ending the search, and a null val matches nothing.
     */
    int findServerIndex(String val) {
        for (int i = 0; i < servers.size(); i++) {
            try {
                if (servers.get(i).getKey().equals(val)) {
                    return i;
                }
            } catch (NullPointerException e) {

            }
        }

        return -1;
    }

    /**
     * Speeds are halved before formatting: a diff of 2048 is passed to humanReadableByteCount as
     * 1024 with the second argument true, while totals are passed unhalved with it false.
     * total_transmitted grows by the unhalved diffs, so diffs of 2048 up and 4096 down add 6144.
     */
    void updateStatistics(long upSpeed, long upStream, long downSpeed, long downStream) {
        upstreamText.setText(OpenVPNService.humanReadableByteCount(upSpeed / 2, true, getResources()));
        upBandwidthText.setText(OpenVPNService.humanReadableByteCount(upStream, false, getResources()));
        downstreamText.setText(OpenVPNService.humanReadableByteCount(downSpeed / 2, true, getResources()));
        downBandwidthText.setText(OpenVPNService.humanReadableByteCount(downStream, false, getResources()));

        com.b.a.a_2.a("total_transmitted", com.b.a.a_2.b("total_transmitted", 0L) + upSpeed + downSpeed);

        // Logs the same halved download speed that is shown on screen.
        Log.i("731my:statistics", OpenVPNService.humanReadableByteCount(downSpeed / 2, true, getResources()));
    }

    /**
     * Shows the server's flag and country name, which replaces the placeholder set by
     * showOfflineState.
     */
    void selectServer(Server server) {
        selectedServer = server;
        flagView.setCountryCode(server.getCountryCode());
        countryText.setText(server.getCountry());
        flagView.setVisibility(View.VISIBLE);
        countryText.setVisibility(View.VISIBLE);
    }

    /**
     * One switch for both buttons: connected enables disconnect and allowed apps and disables
     * connect, and disconnected does the reverse.
     */
    void setConnectedState(boolean state) {
        disconnectButton.setEnabled(state);
        setAllowedAppsEnabled(state);
        setConnectButtonState(!state);

        if (state) {
            disconnectButton.setBackgroundResource(R.drawable.disconnect_button_enable);
        } else {
            disconnectButton.setBackgroundResource(R.drawable.disconnect_button_disable);
            // Both speed fields and both totals show zero after a disconnect, and nothing is added
            // to total_transmitted.
            updateStatistics(0, 0, 0, 0);
        }
    }

    void setAllowedAppsEnabled(boolean state) {
        allowedAppsButton.setEnabled(state);

        if (state) allowedAppsButton.setTextColor(getResources().getColor(R.color.blue));
        else allowedAppsButton.setTextColor(getResources().getColor(R.color.darker_grey));
    }

    /**
     * Disabled shows the connecting text in grey and enabled shows the connect text in blue. The
     * connected label is set separately, by the state listener and by onResume.
     */
    void setConnectButtonState(boolean state) {
        if (state) {
            connectButton.setTextColor(getResources().getColor(R.color.blue));
            connectButton.setText(getString(R.string.connect));
        } else {
            connectButton.setTextColor(getResources().getColor(R.color.darker_grey));
            connectButton.setText(getString(R.string.connecting));
        }

        connectButton.setEnabled(state);
    }

    void bindViews() {
        disconnectButton = findViewById(R.id.disconnect);
        serversLayout = findViewById(R.id.servers);
        connectButton = findViewById(R.id.connect);
        statisticsLayout = findViewById(R.id.statistics);
        upstreamText = findViewById(R.id.upstream);
        upBandwidthText = findViewById(R.id.up_bandwidth);
        downstreamText = findViewById(R.id.downstream);
        downBandwidthText = findViewById(R.id.down_bandwidth);
        countryText = findViewById(R.id.country);
        flagView = findViewById(R.id.flag);
        serverProgressBar = findViewById(R.id.server_progress_bar);
        allowedAppsButton = findViewById(R.id.allowed_applications);
        speedTestButton = findViewById(R.id.speed_test);
    }

    void setClickListeners() {
        serversLayout.setOnClickListener(this::onServersClicked);
        connectButton.setOnClickListener(this::onConnectClicked);
        disconnectButton.setOnClickListener(this::onDisconnectClicked);
        allowedAppsButton.setOnClickListener(MainActivity::onAllowedAppsClicked);
        speedTestButton.setOnClickListener(this::openSpeedTest);
    }

    /**
     * Built once in onCreate, where it sets serversList, refreshLayout and serverAdapter, all of
     * which loadServers needs, so it must run before the first load.
     */
    void setupServersDialog() {
        serversDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_DialogWhenLarge_NoActionBar);
        serversDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        serversDialog.setCancelable(true);
        serversDialog.setContentView(R.layout.servers_dialog);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            serversDialog.getWindow().setStatusBarColor(getResources().getColor(R.color.blue));
            serversDialog.getWindow().setNavigationBarColor(getResources().getColor(R.color.blue));
        }

        serversList = serversDialog.findViewById(R.id.servers_list);
        refreshLayout = serversDialog.findViewById(R.id.pullToRefresh);
        final RelativeLayout adLayout = serversDialog.findViewById(R.id.adView);

        // inject banner ads
        serverListBannerAd = new AdView(this);
        serverListBannerAd.setAdUnitId(App.getServerListBannerUnit());
        serverListBannerAd.setAdSize(AdSize.SMART_BANNER);
        adLayout.addView(serverListBannerAd);

        serverListBannerAd.loadAd(new AdRequest.Builder().build());

        serverAdapter = new ServerAdapter(this, servers);
        serversList.setAdapter(serverAdapter);
        // Picking a row selects the server, stores its key as last_connected so that later loads
        // reselect it through findServerIndex, closes the dialog and starts connecting at once
        // through performClick.
        serversList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Server server = servers.get(i);
                Answers.getInstance().logCustom(new CustomEvent("select country").putCustomAttribute("country", server.getCountryCode()));

                com.b.a.a_2.a("last_connected", server.getKey());
                selectServer(server);
                hideServersDialog();
                connectButton.performClick();
            }
        });

        serversDialog.setOnShowListener(this::onServersDialogShown);
        serversDialog.setOnDismissListener(this::onServersDialogDismissed);
        refreshLayout.setOnRefreshListener(this::onServerRefresh);
    }

    /**
     * Taps on the rating bar go to onRateLaterClicked and taps on rate_app go to onRateUsClicked.
     * Layers 2, 1 and 0 of the bar's progress drawable are tinted yellow, light grey and light
     * grey.
     */
    void setupRateDialog() {
        rateUsDialog = new Dialog(this);
        rateUsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateUsDialog.setContentView(R.layout.rate_us_dialog);
        ((TextView) rateUsDialog.findViewById(R.id.rate_us_message))
                .setText(Html.fromHtml(getString(R.string.rate_us_message)));

        RatingBar ratingBar = rateUsDialog.findViewById(R.id.ratingBar);
        ratingBar.setOnClickListener(this::onRateLaterClicked);

        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.yellow), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.lighter_grey), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.lighter_grey), PorterDuff.Mode.SRC_ATOP);

        rateUsDialog.findViewById(R.id.rate_app).setOnClickListener(this::onRateUsClicked);
    }

    void setupShareDialog() {
        shareAppDialog = new Dialog(this);
        shareAppDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shareAppDialog.setContentView(R.layout.share_app_dialog);

        // Tapping the share_dialog view runs shareApp, which also closes the dialog.
        shareAppDialog.findViewById(R.id.share_dialog).setOnClickListener(this::shareApp);
    }

    /**
     * Request code 70 is the VPN permission request, which requestVpnPermission also passes here
     * directly when permission is already held. On OK, any exception from ProfileManager.e is only
     * logged and OpenVPN is started with vpnProfile either way; on cancel, the not-connected
     * permission-cancelled state is set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 70) {
            // Result of user allowed OpenVPN permission via dialog
            if (resultCode == RESULT_OK) {
                try {
                    ProfileManager.e(this, vpnProfile);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                VPNLaunchHelper.startOpenVpn(vpnProfile, getBaseContext());
            } else if (resultCode == RESULT_CANCELED) {
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, ConnectionStatus.LEVEL_NOTCONNECTED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From Android N onward the log also receives the always-on warning.
                    VpnStatus.logError(R.string.nought_alwayson_warning);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        Fabric.with(this, new Crashlytics());

        try {
            // load the native 'app' library
            System.loadLibrary("app");
        } catch (UnsatisfiedLinkError e) {
            // If the native library cannot load, the store page opens and finish is requested, but
            // the rest of onCreate still runs for this call.
            AppUtils.openStorePage(this);
            finish();
        }

        launchIntent = getIntent();

        // Posted so that ad initialization runs on the main looper after onCreate returns.
        new Handler().post(this::initAds);

        // Every VM policy violation is detected and only logged.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());

        internetApps = new Vector<>();
        bindViews();
        setClickListeners();

        // Both listeners are removed again in onDestroy.
        VpnStatus.addByteCountListener(byteCountListener);
        VpnStatus.addStateListener(stateListener);

        // API client for the server list
        serverApi = ApiClientFactory.getClient(this).create(ServerApi.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.blue));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.blue));
        }

        // Created before setupServersDialog, which hands this list to ServerAdapter.
        servers = new ArrayList<>();

        setupServersDialog();

        loadServers();

        // Sets the buttons from the current VPN state before any state update arrives.
        if (VpnStatus.isVPNActive())
            setConnectedState(true);
        else
            setConnectedState(false);

        // retrieve installed applications
        packageManager = getPackageManager();
        installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        // Stays 0 if the android package is not found, in which case apps whose uid is 0 are the
        // ones excluded below.
        int android_uid = 0;

        try {
            ApplicationInfo info = packageManager.getApplicationInfo("android", PackageManager.GET_META_DATA);
            android_uid = info.uid;
            internetApps.add(info);
        } catch (PackageManager.NameNotFoundException e) {

        }

        // Apps that share the android package's uid are skipped, since that package was already
        // added once above.
        for (ApplicationInfo info : installedApps) {
            if (packageManager.checkPermission("android.permission.INTERNET", info.packageName) == PackageManager.PERMISSION_GRANTED &&
                    info.uid != android_uid)
                internetApps.add(info);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(disconnectAction);
        // Unregistered in onDestroy.
        registerReceiver(disconnectReceiver, filter);

        setupRateDialog();
        setupShareDialog();


        // init. variables of ad
        final RelativeLayout adLayout = findViewById(R.id.adView);

        // inject banner ads
        statusBannerAd = new AdView(this);
        statusBannerAd.setAdUnitId(App.getBannerUnit());
        statusBannerAd.setAdSize(AdSize.SMART_BANNER);
        adLayout.addView(statusBannerAd);

        statusBannerAd.loadAd(new AdRequest.Builder().build());

        // init. vars for interstitial ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(App.getInterstitialUnit());
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // Reloads after each close so that a new ad is ready for the next CONNECTED. A failed load
        // retries after 5000 ms, and this repeats for as long as loads keep failing.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                }, 5000);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disconnects when VpnStatus.b() is anything other than CONNECTED, so a connected tunnel
        // is left running after the activity is gone.
        if (!VpnStatus.b().equals("CONNECTED")) {
            ProfileManager.b(this);

            if (vpnService != null) {
                try {
                    vpnService.b(false);
                    Answers.getInstance().logCustom(new CustomEvent("Auto Disconnect"));
                } catch (RemoteException e) {
                    VpnStatus.logException(e);
                }
            }
        }

        // Receiver and listeners are removed here, matching their registration in onCreate.
        unregisterReceiver(disconnectReceiver);

        VpnStatus.removeByteCountListener(byteCountListener);
        VpnStatus.removeStateListener(stateListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // onResume always binds, whether or not a binder has arrived yet.
        unbindService(serviceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE creates the service if it is not running. The binder is released in
        // onPause.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Restores the connected label, because setConnectedState(true) leaves the connect button
        // showing the connecting text.
        if (VpnStatus.b().equals("CONNECTED"))
            connectButton.setText(getString(R.string.connected));

        launchIntent = getIntent();
    }

    void showShareDialog() {
        // Guards against showing twice or on a finishing activity; the event is logged only when
        // the dialog is actually shown.
        if (shareAppDialog != null && !isFinishing() && !shareAppDialog.isShowing()) {
            shareAppDialog.show();
            Answers.getInstance().logCustom(new CustomEvent("share app dialog shown"));
        }
    }

    void hideShareDialog() {
        // Dismisses only while the dialog is showing and the activity is not finishing.
        if (shareAppDialog != null && shareAppDialog.isShowing() && !isFinishing())
            shareAppDialog.dismiss();
    }

    void showRateDialog() {
        if (rateUsDialog != null && !isFinishing() && !rateUsDialog.isShowing()) {
            rateUsDialog.show();
            Answers.getInstance().logCustom(new CustomEvent("rate app dialog shown"));
        }
    }

    void hideRateDialog() {
        if (rateUsDialog != null && rateUsDialog.isShowing() && !isFinishing())
            rateUsDialog.dismiss();
    }

    /**
     * Fetches the full list, sorts it, refills servers, picks a default and may auto-connect. A
     * non-success HTTP code shows the offline state. A transport failure retries after 500 ms
     * while a network is connected and otherwise shows the offline state. Both spinners are
     * cleared on every path.
     */
    public void loadServers() {
        refreshLayout.setRefreshing(true);
        serverProgressBar.setVisibility(View.VISIBLE);

        serverApi.getServers().enqueue(new Callback<ServerListResponse>() {
            @Override
            public void onResponse(Call<ServerListResponse> call, Response<ServerListResponse> response) {
                ServerListResponse responseBody = response.body();

                if (response.isSuccessful()) {
                    if (responseBody != null && responseBody.isSuccess()) {
                        if (servers.size() > 0)
                            firstLoad = false;

                        servers.clear();

                        List<Server> fetched = responseBody.getData().getServers();
                        // Sorts by priority ascending, then by order ascending. Priorities 1 and 3
                        // give -2, so the first server goes first; two servers of priority 2 with
                        // orders 5 and 4 give 1, so order 4 goes first.
                        Collections.sort(fetched, (first, second) -> {
                            int order = (int) (first.getPriority() - second.getPriority());
                            if (order == 0)
                                return first.getOrder() - second.getOrder();
                            else
                                return order;
                        });

                        // On the first load the top sorted server is selected; on any load, a
                        // last_connected match found below overrides it.
                        if (fetched.size() > 0 && firstLoad) {
                            selectServer(fetched.get(0));
                        }

                        servers.addAll(fetched);

                        // last_connected holds the key stored by the dialog's item click.
                        String lastConnected = com.b.a.a_2.a("last_connected");
                        int lastIndex = findServerIndex(lastConnected);
                        if (lastIndex != -1)
                            selectServer(servers.get(lastIndex));
                    }

                    serverAdapter.notifyDataSetChanged();

                    // Runs after the list and selection are in place, so onConnectClicked sees the
                    // selected server.
                    if (launchIntent != null && launchIntent.getBooleanExtra("auto_connect", false)) {
                        Answers.getInstance().logCustom(new CustomEvent("auto connect"));
                        // The extra is cleared so later reloads do not connect again.
                        launchIntent.putExtra("auto_connect", false);
                        onConnectClicked(connectButton);
                    }
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.we_face_an_issue_in_the_main_server), Toast.LENGTH_SHORT).show();
                    showOfflineState();
                }

                serverProgressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<ServerListResponse> call, Throwable t) {
                serverProgressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);

                Crashlytics.logException(t);

                if (isNetworkConnected()) {
                    loadServersDelayed();
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
                    showOfflineState();
                }
            }
        });
    }

    /**
     * Each call posts its own delayed load; overlapping calls are not merged.
     */
    public void loadServersDelayed() {
        new Handler().postDelayed(this::loadServers, 500);
    }

    void showServersDialog() {
        if (!isFinishing() && !serversDialog.isShowing()) serversDialog.show();
    }

    void hideServersDialog() {
        if (serversDialog.isShowing()) serversDialog.dismiss();
    }

    void showOfflineState() {
        // The ww flag and the click-to-refresh text replace the country shown; tapping
        // serversLayout opens the dialog, which reloads when the list is empty.
        flagView.setCountryCode("ww");
        countryText.setText(getString(R.string.click_to_refresh));
        flagView.setVisibility(View.VISIBLE);
        countryText.setVisibility(View.VISIBLE);
    }

    /**
     * Start the VPN
     */
    void requestVpnPermission() {
        // prepare returns null when this app already holds VPN permission, in which case the
        // result path runs at once with RESULT_OK.
        Intent intent = VpnService.prepare(this);

        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                // Start the query
                startActivityForResult(intent, 70);
            } catch (ActivityNotFoundException ane) {
                // On a device without the VPN dialog activity, only an error reaches the VPN log
                // and the buttons keep their current state.
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            onActivityResult(70, RESULT_OK, null);
        }
    }

    void resetToDisconnected() {
        // Called from disconnectReceiver on the UI thread.
        setConnectedState(false);
    }

    VpnStatus.ByteCountListener byteCountListener = new VpnStatus.ByteCountListener() {
        @Override
        public void updateByteCount(long in, long out, long diffIn, long diffOut) {
            // Bytes sent go to the up fields and bytes received to the down fields. Byte counts
            // arrive off the UI thread, so the views are only touched through runOnUiThread.
            runOnUiThread(() -> updateStatistics(diffOut, out, diffIn, in));
        }
    };

    VpnStatus.StateListener stateListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level) {
            // Runs for every state update, not just CONNECTED, so the buttons track
            // VpnStatus.isVPNActive(). It runs first so that it does not overwrite the CONNECTED text.
            runOnUiThread(MainActivity.this::refreshState);

            // After CONNECTED, at most one prompt is shown: a loaded interstitial first, otherwise
            // the rate dialog until is_rating is set, otherwise the share dialog until has_shared
            // is set, otherwise only an event is logged. For example, with no ad loaded, is_rating
            // true and has_shared false, the share dialog is shown.
            if (state.equals("CONNECTED")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectButton.setText(getString(R.string.connected));

                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        } else if (!com.b.a.a_2.b("is_rating", false)) {
                            if (!isFinishing())
                                showRateDialog();
                        } else {
                            if (!com.b.a.a_2.b("has_shared", false)) {
                                if (!isFinishing())
                                    showShareDialog();
                            } else
                                Answers.getInstance().logCustom(new CustomEvent("user sees nothing after connect"));
                        }

                        if (selectedServer != null)
                            Answers.getInstance().logCustom(new CustomEvent("connected").putCustomAttribute("country", selectedServer.getCountryCode()));
                    }
                });
            }
        }

        @Override
        public void setConnectedVPN(String msg) {

        }
    };

    /**
     * The buttons follow VpnStatus.isVPNActive rather than the state string passed to the
     * listener.
     */
    private void refreshState() {
        setConnectedState(VpnStatus.isVPNActive());
    }

    /**
     * The binder is set on connect and cleared when the service disconnects; onDisconnectClicked
     * and onDestroy check it for null before using it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            vpnService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reset is posted to the UI thread, since that is where the button views may be
            // touched.
            runOnUiThread(MainActivity.this::resetToDisconnected);
        }
    };
}
