/*
 * Reads a one-byte launch count from its own record store and shows a modal alert once MasUrl's
 * limit is reached. setIsCheckedExpiration stores the count plus one.
 */
package com.brabetix.billing.midp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the billing kit's trial check: it counts launches in a record store of its own and
 * allows MasUrl.MAS_EXPIRATION_LAUNCHES of them. No key, setting or date passes it.
 */
public class TrialOnLaunches {

    private static final String STORE = "trialLaunches";

    /**
     * Once the recorded launches have reached the allowed count, shows MasUrl.DISPLAY_MESSAGE and
     * answers true, every time after.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        if (launches() < MasUrl.MAS_EXPIRATION_LAUNCHES) {
            return false;
        }
        Alert alert = new Alert(null, MasUrl.DISPLAY_MESSAGE, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert);
        return true;
    }

    // Records one more launch.
    public static void setIsCheckedExpiration() {
        try {
            byte[] count = { (byte) (launches() + 1) };
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(count, 0, 1);
            } else {
                store.setRecord(1, count, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            ;
        }
    }

    // A store that can't be read counts as used up, so a failure never grants a launch.
    private static int launches() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            int n = store.getNumRecords() == 0 ? 0 : store.getRecord(1)[0] & 255;
            store.closeRecordStore();
            return n;
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }
}
