/*
 * Screen that measures download speed. Each tap on the start button runs runSpeedTest on a new
 * thread. That thread reads the whole resource at the speed_test_url string, turns the byte count
 * and elapsed time into a per-second rate, and posts the formatted text to the result view on the
 * UI thread. Any IOException, from opening or from reading, shows the network_not_available
 * message instead.
 */
package vpn.master;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import de.blinkt.openvpn.core.OpenVPNService;

import free.fast.psiphon.unblock.proxy.vpn.master.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SpeedTestActivity extends AppCompatActivity {
    TextView resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);

        resultText = findViewById(R.id.result);
        findViewById(R.id.start).setOnClickListener(v -> new Thread(this::runSpeedTest).start());
    }

    void runSpeedTest() {
        String result;
        try (InputStream in = new URL(getString(R.string.speed_test_url)).openStream()) {
            // The clock starts only after openStream has connected, so connection setup is left
            // out and only the body transfer is timed.
            long start = System.nanoTime();
            long bytes = 0;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                bytes += n;
            // Clamped to at least 1 ns so that the division below can never divide by zero.
            long nanos = Math.max(System.nanoTime() - start, 1);
            // bytes × 10⁹ / nanos is bytes per second: 200000 bytes read in 0.5 s (5×10⁸ ns) gives
            // 400000, and the speed flag asks for it to be shown as a rate.
            result = OpenVPNService.humanReadableByteCount(bytes * 1000000000L / nanos, true, getResources());
        } catch (IOException e) {
            result = getString(R.string.network_not_available);
        }

        // result is assigned in both branches, so it is not effectively final and the lambda can't
        // capture it; this copy can be captured.
        String text = result;
        runOnUiThread(() -> resultText.setText(text));
    }
}
