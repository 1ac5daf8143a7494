/*
 * Response envelope for both API calls: a success flag plus data. Data carries servers for the
 * list call or server for the single call, and the one not sent stays null.
 */
package vpn.master.model;

import java.util.List;

public class ServerListResponse {
    private boolean success;
    private Data data;

    public boolean isSuccess() {
        return success;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Server> servers;
        private Server server;

        public List<Server> getServers() {
            return servers;
        }

        public Server getServer() {
            return server;
        }
    }
}
