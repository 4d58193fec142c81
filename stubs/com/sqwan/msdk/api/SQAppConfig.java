/*
 * Stand-in for the publisher SDK's app config (the SDK is not served): the game id, partner and refer
 * that the stand-in SQwanCore hands out.
 */
package com.sqwan.msdk.api;

public class SQAppConfig {

    private final String gameid;
    private final String partner;
    private final String refer;

    public SQAppConfig(String gameid, String partner, String refer) {
        this.gameid = gameid;
        this.partner = partner;
        this.refer = refer;
    }

    public String getGameid() {
        return gameid;
    }

    public String getPartner() {
        return partner;
    }

    public String getRefer() {
        return refer;
    }
}
