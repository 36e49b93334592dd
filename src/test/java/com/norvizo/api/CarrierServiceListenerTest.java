/*
 * Checks that the listener's static service state starts unreported and then follows each reported
 * state.
 */
package com.norvizo.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.telephony.ServiceState;

import host.HostTestCase;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class CarrierServiceListenerTest extends HostTestCase {

    private static void report(int state) {
        ServiceState serviceState = new ServiceState();
        serviceState.setState(state);
        new CarrierServiceListener().onServiceStateChanged(serviceState);
    }

    @Test
    public void notReportedInServiceAndOutOfService() {
        // Clearing the static field returns the listener to its state before any report, so
        // neither availability nor in-service is true.
        ReflectionHelpers.setStaticField(CarrierServiceListener.class, "inService", null);
        assertFalse(CarrierServiceListener.isServiceStateAvailable());
        assertFalse(CarrierServiceListener.isInService());
        report(ServiceState.STATE_IN_SERVICE);
        assertTrue(CarrierServiceListener.isInService());
        // Power off still counts as a report, so availability stays true while in-service becomes
        // false.
        report(ServiceState.STATE_POWER_OFF);
        assertTrue(CarrierServiceListener.isServiceStateAvailable());
        assertFalse(CarrierServiceListener.isInService());
    }
}
