/*
 * Holds shared string keys, grouped by dotted prefix, plus one action name in a nested class, so
 * code that stores and reads the same entry uses identical text.
 */
package com.draneza.Zyecb.util;

/**
 * Declared abstract so it is not instantiated directly; every member is reached statically.
 */
public abstract class Constants {
    public static final String EXTRA_DEVICE_SERIAL = "extra.device.serial";

    public static final String EXTRA_CARD_NUMBER = "extra.card.number";
    public static final String EXTRA_PASSWORD = "extra.deposit.password";
    /**
     * Distinct from EXTRA_PASSWORD, whose value differs only by the missing trailing "rc".
     */
    public static final String EXTRA_PASSWORD_RC = "extra.deposit.passwordrc";
    public static final String EXTRA_SERVER_RC = "extra.server.rc";
    public static final String EXTRA_RECHARGE_MONEY = "extra.recharge.money";

    public static final String EXTRA_MAIN_ACCOUNT_BALANCE = "extra.main.account.balance";
    public static final String EXTRA_USER_NAME = "extra.user.name";

    public static final String EXTRA_NEED_FINISH = "extra.need.finish";

    public static final String EXTRA_ERROR_CODE = "extra.error.code";
    public static final String EXTRA_ERROR_MESSAGE = "extra.error.message";
    public static final String EXTRA_REVERSE_INFO = "extra.reverse.info";

    public static final String EXTRA_DEPOSIT_UNKNOWN = "extra.deposit.unknown";


    public static final String EXTRA_ECASH_CURRENT = "extra.ecash.current";
    public static final String EXTRA_ECASH_MAX_LIMIT = "extra.ecash.max.limit";

    public final class IntentAction {
        /**
         * A compile-time constant, which lets this static field sit inside a non-static inner
         * class.
         */
        public static final String ACTION_UPDATEECASH = "Zyecb.intent.action.UPDATEECASH";
    }
}
