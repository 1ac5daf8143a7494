/*
 * Retrofit calls for the whole server list and for one server by id, relative to the client's base
 * URL; both return the same response envelope.
 */
package vpn.master.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import vpn.master.model.ServerListResponse;

public interface ServerApi {
    @GET("servers")
    Call<ServerListResponse> getServers();

    @GET("servers/{id}")
    Call<ServerListResponse> getServer(@Path("id") String id);
}
