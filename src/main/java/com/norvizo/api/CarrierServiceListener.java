package com.norvizo.api;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

/**
 * Tracks the carrier service state reported to this listener.
 * 
 */
public class CarrierServiceListener extends PhoneStateListener {

    private final static String TAG = CarrierServiceListener.class.getSimpleName();

    /**
     * Stays null until the first service state callback arrives, which lets callers tell "not
     * reported" apart from "out of service".
     */
    private static Boolean inService = null;

    /**
     * Update the phone service state so
     * {@link #isInService() isInService} will return properly.
     */
    @Override
    public void onServiceStateChanged(ServiceState ss) {
        // Every state other than STATE_IN_SERVICE, including emergency-only and power-off, counts
        // as out of service.
        if (ss.getState() == ServiceState.STATE_IN_SERVICE) {
            inService = true;
        } else {
            inService = false;
        }
    }

    /**
     * Determine whether a carrier service state has been reported yet. Some appliances may not
     * have a carrier service state reported (Wi-Fi only devices for example).
     * 
     * @return true if a service state has been reported, false otherwise.
     */
    public static boolean isServiceStateAvailable() {
        return inService != null;
    }

    /**
     * Determine whether carrier service is available.
     * 
     * @return true if carrier service is in service, false otherwise.
     */
    public static boolean isInService() {
        // The availability check comes first because unboxing a null inService would throw.
        return (!isServiceStateAvailable() ? false : inService);
    }
}
