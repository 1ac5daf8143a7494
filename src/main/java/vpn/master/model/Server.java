/*
 * One server entry as Gson fills it from the API's JSON. Fields are set from keys with the same
 * name, except countryCode, which reads country_code, and they are only read back through getters.
 */
package vpn.master.model;

import com.google.gson.annotations.SerializedName;

public class Server {
    private int id;
    /**
     * Can be null: a key that is absent, or sent as JSON null, leaves the field null, and numeric
     * fields stay 0.
     */
    private String key;
    private String country;
    @SerializedName("country_code")
    private String countryCode;
    private String host;
    /**
     * The port arrives as a JSON string, such as "1003", and is kept as text.
     */
    private String port;
    private int type;
    private long priority;
    private int order;
    private String config;

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public int getType() {
        return type;
    }

    public long getPriority() {
        return priority;
    }

    public int getOrder() {
        return order;
    }

    public String getConfig() {
        return config;
    }
}
