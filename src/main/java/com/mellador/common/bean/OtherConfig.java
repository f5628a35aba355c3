package com.mellador.common.bean;

/**
 * The remote config, parsed with Gson from the config host's JSON.
 */
public class OtherConfig {
    public int privacyOpen;
    public int realNameAuthOpen;
    public String privacyLink;
    public String termsLink;
}
