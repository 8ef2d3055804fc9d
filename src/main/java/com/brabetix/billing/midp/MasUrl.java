package com.brabetix.billing.midp;

/**
 * Holds billing settings as public static fields that are not final, so any code can reassign them
 * while running, and every reader sees the change because the values are read at run time rather
 * than copied in when compiled. Most URLs, labels and the record store name start as null, and the
 * counts and expiry date start at -1. Code that reads them has to handle those starting values.
 */
public class MasUrl {

    /**
     * Number of App launches allowed before purchase dialog is presented
     */
    public static int MAS_EXPIRATION_LAUNCHES = 1;
    /**
     * expire date of App
     */
    public static long MAS_EXPIRATION_DATE = -1;
    /**
     * Display message when application is expired for preserve billing
     */
    public static String DISPLAY_MESSAGE = "This trial application has expired. Please download the full version";
    /**
     * This billing url invoke after MIDlet has been permitted to run.
     */
    public static String MAS_PERMITRUN_URL = "http://mbox.monternet.com/4g/w?d=Nokia3108&url=http%3A%2F%2Ff%2FMasCmd%3Fc%3DPermitRun%26key%3DYOUR_APP_KEY";
    /**
     * This is the base url that is used for subscription billing.
     */
    public static String MAS_SUBSCRIPTION_BASE_BILLING_URL = null;
    /**
     * This is the base url that is used for packet billing.
     */
    public static String MAS_PACKET_BASE_BILLING_URL = null;
    /**
     * This is the base url that is used for how often onwards purchase.
     */
    public static String MAS_OVERSTEP_DOWNLOAD_BY_TIMES_BILLING_URL = null;
    /**
     * This is the how often onwards purchase
     */
    public static int MAS_OVERSTEP_DOWNLOAD_BY_TIMES_TRY_TIMES = -1;
    /**
     * This is the base url that is used for preload major application purchase.
     */
    public static String MAS_PRELOAD_APP_BASE_BILLING_URL = null;
    /**
     * This is the max number for one time preload
     */
    public static int MAS_PRELOAD_APP_TRY_TIMES = -1;
    /**
     * This is the record store for ota notification
     */
    public static String OTA_NOTIFICATION_RECORD_STORE = null;
    /**
     * This is the ota notification url
     */
    public static String OTA_NOTIFICATION_URL = null;

    /**
     * This is the message to be displayed when an end user enters the post-trial period.
     */
    public static String DEFAULT_CLIENT_TIMED_RESPONSE_MESSAGE = null;
    /**
     * This is the URL to be executed when an end user presses the purchase button after trial period expires.
     */
    public static String MAS_CLIENT_TIMED_EXPIRATION_URL = null;
    /**
     * This is the Purchase button label
     */
    public static String CLIENT_TIMED_PURCHASE_BUTTON_LABEL = null;
    /**
     * This is the Decline button label
     */
    public static String CLIENT_TIMED_DECLINE_BUTTON_LABEL = null;
}
