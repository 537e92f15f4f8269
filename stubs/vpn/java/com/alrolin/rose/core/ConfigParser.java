/*
 * Stand-in for the OpenVPN engine (not served by any registry): reads an OpenVPN config, one
 * option a line, with inline blocks such as <ca>...</ca>, into a VpnProfile.
 */
package com.alrolin.rose.core;

import com.alrolin.rose.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigParser {
    private static final Pattern INLINE_START = Pattern.compile("<([a-z0-9-]+)>");

    private final HashMap<String, List<List<String>>> options = new HashMap<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String reason) {
            super(reason);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("<")) {
                Matcher start = INLINE_START.matcher(line);
                if (!start.matches()) throw new ConfigParseError("Not an option: " + line);
                String tag = start.group(1);
                StringBuilder content = new StringBuilder();
                while (true) {
                    String inner = lines.readLine();
                    if (inner == null) throw new ConfigParseError("No closing </" + tag + ">");
                    if (inner.trim().equals("</" + tag + ">")) break;
                    content.append(inner).append('\n');
                }
                addOption(tag, Arrays.asList(VpnProfile.INLINE_TAG + content));
            } else {
                // Arguments are split on whitespace only, so a quoted argument holding spaces
                // becomes several words with its quote marks kept, whereas the engine's parser
                // honours quotes and backslash escapes.
                List<String> words = Arrays.asList(line.split("\\s+"));
                addOption(words.get(0), words.subList(1, words.size()));
            }
        }
    }

    private void addOption(String name, List<String> args) {
        if (!options.containsKey(name)) options.put(name, new ArrayList<List<String>>());
        options.get(name).add(args);
    }

    private List<String> firstOption(String name) {
        return options.containsKey(name) ? options.get(name).get(0) : null;
    }

    private String fileOption(String name) {
        List<String> args = firstOption(name);
        return args == null || args.isEmpty() ? null : args.get(0);
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        VpnProfile profile = new VpnProfile("converted Profile");
        List<String> remote = firstOption("remote");
        if (remote == null || remote.isEmpty()) throw new ConfigParseError("No remote in the config");
        profile.mServerName = remote.get(0);
        try {
            if (remote.size() > 1) profile.mServerPort = Integer.parseInt(remote.get(1));
        } catch (NumberFormatException e) {
            throw new ConfigParseError("Bad port: " + remote.get(1));
        }

        profile.mCaFilename = fileOption("ca");
        profile.mClientCertFilename = fileOption("cert");
        profile.mClientKeyFilename = fileOption("key");
        profile.mTLSAuthFilename = fileOption("tls-auth");
        profile.mPKCS12Filename = fileOption("pkcs12");
        profile.mCrlFilename = fileOption("crl-verify");

        boolean userPass = options.containsKey("auth-user-pass");
        if (profile.mPKCS12Filename != null) {
            profile.mAuthenticationType = userPass ? VpnProfile.TYPE_USERPASS_PKCS12 : VpnProfile.TYPE_PKCS12;
        } else if (profile.mClientCertFilename != null) {
            profile.mAuthenticationType = userPass ? VpnProfile.TYPE_USERPASS_CERTIFICATES : VpnProfile.TYPE_CERTIFICATES;
        } else if (userPass) {
            profile.mAuthenticationType = VpnProfile.TYPE_USERPASS;
        }
        return profile;
    }

    /** The file named on the auth-user-pass line, or null. */
    public String getAuthUserPassFile() {
        return fileOption("auth-user-pass");
    }

    /** Takes the user name and password from the two lines of an embedded auth file. */
    public static void useEmbbedUserAuth(VpnProfile profile, String inlinedata) {
        String[] lines = VpnProfile.getEmbeddedContent(inlinedata).split("\r?\n");
        if (lines.length >= 2) {
            profile.mUsername = lines[0];
            profile.mPassword = lines[1];
        }
    }
}
