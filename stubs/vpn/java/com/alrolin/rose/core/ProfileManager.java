/*
 * Stand-in for the OpenVPN engine (not served by any registry): the app's VPN profiles, in the
 * order added. The stand-in keeps them for the life of the process and writes no files.
 */
package com.alrolin.rose.core;

import android.content.Context;

import com.alrolin.rose.VpnProfile;

import java.util.Collection;
import java.util.LinkedHashMap;

public class ProfileManager {
    private static ProfileManager instance;
    private final LinkedHashMap<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public static VpnProfile get(Context context, String profileUUID) {
        return profileUUID == null ? null : getInstance(context).profiles.get(profileUUID);
    }

    /** Saves the profile as the one used last. */
    public static void updateLRU(Context context, VpnProfile profile) {
        getInstance(context).saveProfile(context, profile);
    }

    /** Forgets the profile that was connected. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
        VpnStatus.setConnectedVPN(null);
    }

    public Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName.equals(name)) return profile;
        }
        return null;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    /** The list lives in memory, so there is nothing more to write. */
    public void saveProfileList(Context context) {
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUIDString());
    }
}
