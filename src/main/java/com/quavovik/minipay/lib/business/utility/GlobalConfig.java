package com.quavovik.minipay.lib.business.utility;

/**
 * The bank server's addresses. All of them hang off one server setting: the system property
 * "zyecb.server" (scheme, host and port), which runs and tests point at this machine.
 */
public class GlobalConfig {
    /**
     * This is read once, when the class loads, so setting the property later changes no URL. The
     * default applies only when the property is unset.
     */
    public static final String SERVER = System.getProperty("zyecb.server", "http://203.0.113.10:8022");

    public static final String RANDOM_URL = SERVER + "/ecash/serverRandom";
    public static final String DEPOSIT_URL = SERVER + "/ecash/deposit";
    public static final String CONFIRM_URL = SERVER + "/ecash/confirm";
    public static final String CORRECT_URL = SERVER + "/ecash/correct";
    public static final String QUEUE_ONLINE_URL = SERVER + "/ecash/accountBalance";
    public static final String GET_BIND_CRADS_URL = SERVER + "/ecash/bindCards";
}
