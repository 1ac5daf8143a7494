/*
 * Builds a Retrofit client on the api_url string that parses JSON bodies with Gson. Each call
 * builds a new client and a new Handler.
 */
package vpn.master.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import free.fast.psiphon.unblock.proxy.vpn.master.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClientFactory {
    public static Retrofit getClient(Context context) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.api_url))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build();
    }
}
