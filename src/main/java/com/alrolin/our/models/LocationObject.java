/*
 * Holds one server location as public fields: an id, a display name, an IP string and a URL, which
 * the constructor stores in countryFlag.
 */
package com.alrolin.our.models;

public class LocationObject {
    public String countryId;
    public String countryName;
    public String countryIp;
    // the location's URL from the server
    public String countryFlag;

    public LocationObject(String countryId, String countryName, String countryIp, String countryUrl) {
        this.countryId = countryId;
        this.countryName = countryName;
        this.countryIp = countryIp;
        this.countryFlag = countryUrl;
    }
}
