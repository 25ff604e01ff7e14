// Stand-in for the VPN engine's OpenVPN config reader. It really reads the config text: one
// directive per line, '#' and ';' start comments, inline <tag>...</tag> blocks are skipped.
// convertProfile takes the first "remote host [port] [proto]" line, with "port" and "proto"
// directives as defaults; a config without a remote is a ConfigParseError.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    /** Directive name -> the argument lists of each line that holds it, in order. */
    private final Map<String, List<String[]>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        String openBlock = null;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (openBlock != null) {
                if (line.equals("</" + openBlock + ">")) {
                    openBlock = null;
                }
                continue;
            }
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                openBlock = line.substring(1, line.length() - 1);
                continue;
            }
            String[] words = line.split("\\s+");
            String[] args = new String[words.length - 1];
            System.arraycopy(words, 1, args, 0, args.length);
            String name = words[0].toLowerCase();
            List<String[]> lines = options.get(name);
            if (lines == null) {
                lines = new ArrayList<>();
                options.put(name, lines);
            }
            lines.add(args);
        }
        if (openBlock != null) {
            throw new ConfigParseError("Unterminated <" + openBlock + "> block");
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<String[]> remotes = options.get("remote");
        if (remotes == null || remotes.get(0).length == 0) {
            throw new ConfigParseError("No remote in the config");
        }
        String[] remote = remotes.get(0);

        String port = lastArg("port", "1194");
        String proto = lastArg("proto", "udp");
        if (remote.length > 1) {
            port = remote[1];
        }
        if (remote.length > 2) {
            proto = remote[2];
        }

        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote[0];
        try {
            profile.mServerPort = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new ConfigParseError("Bad port: " + port);
        }
        if (proto.startsWith("udp")) {
            profile.mUseUdp = true;
        } else if (proto.startsWith("tcp")) {
            profile.mUseUdp = false;
        } else {
            throw new ConfigParseError("Unknown protocol: " + proto);
        }
        return profile;
    }

    /** First argument of the last line holding the directive, or the default. */
    private String lastArg(String name, String defaultValue) {
        List<String[]> lines = options.get(name);
        if (lines == null) {
            return defaultValue;
        }
        String[] args = lines.get(lines.size() - 1);
        return args.length > 0 ? args[0] : defaultValue;
    }
}
