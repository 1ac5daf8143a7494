package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OpenVPN engine's config parser: reads the directives of an OpenVPN config and
 * makes a profile from its first remote.
 */
public class ConfigParser {
    private final List<String[]> directives = new ArrayList<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;

            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder content = new StringBuilder();
                String blockLine;
                while ((blockLine = in.readLine()) != null && !blockLine.trim().equals("</" + tag + ">"))
                    content.append(blockLine).append('\n');
                if (blockLine == null)
                    throw new ConfigParseError("No closing tag for <" + tag + ">");
                directives.add(new String[]{tag, content.toString()});
            } else {
                // This stub splits on whitespace only, while the library's parser also handles
                // quoted and escaped arguments.
                directives.add(line.split("\\s+"));
            }
        }
    }

    public VpnProfile convertProfile() {
        VpnProfile profile = new VpnProfile();
        for (String[] directive : directives) {
            // This stub keeps only the first remote and fills no other fields, while the library
            // keeps every remote as a connection.
            if (directive[0].equals("remote") && directive.length > 1) {
                profile.C = directive[1];
                profile.B = directive.length > 2 ? directive[2] : "1194";
                break;
            }
        }
        return profile;
    }

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }
}
