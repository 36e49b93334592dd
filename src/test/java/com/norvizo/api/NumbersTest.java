/*
 * Checks how Norvizo reads the device's own number, how NumberingUtils picks a calling code, and
 * how numbers are normalized and stripped of country codes. Each device-number case sets the
 * shadow SIM's line-1 number and reads it through a new Norvizo. SIM country, operator, phone type
 * and state changed in a test stay in effect for the rest of that test.
 */
package com.norvizo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import host.HostTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;

public class NumbersTest extends HostTestCase {

    /**
     * Robolectric shadow of the app's TelephonyManager, through which the tests change the SIM's
     * country, operator, phone type and state.
     */
    private ShadowTelephonyManager sim() {
        return shadowOf(app.getSystemService(TelephonyManager.class));
    }

    private String deviceNumber(String line1Number) {
        setDeviceNumber(line1Number);
        return new Norvizo(app).getDeviceNumber();
    }

    @Test
    public void deviceNumber() {
        // Under the default SIM, a formatted, a bare and a 00-prefixed number all give the same 11
        // digits, and the zero-led inputs give null.
        assertEquals("15551230001", deviceNumber("+1 (555) 123-0001"));
        assertEquals("15551230001", deviceNumber("555-123-0001"));
        assertEquals("15551230001", deviceNumber("0015551230001"));
        assertNull(deviceNumber("0000"));
        assertNull(deviceNumber("0123"));
        // With the SIM country set to gb, a leading national 0 becomes 44, while a leading plus
        // keeps the digits that follow it unchanged.
        sim().setSimCountryIso("gb");
        assertEquals("447911123456", deviceNumber("07911 123456"));
        assertEquals("7911123456", deviceNumber("+7911 123456"));
    }

    @Test
    public void storedNumberStandsInWhenTheGsmSimIsAbsent() {
        // The stored NUMBER preference is returned only once the phone is GSM and its SIM is
        // absent.
        Norvizo.getNorvizoPreferences(app).edit().putString("NUMBER", "15550001111").commit();
        assertNull(deviceNumber(null));
        sim().setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        sim().setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("15550001111", deviceNumber(null));
    }

    @Test
    public void callingCodeBySimOperatorThenSimCountry() {
        sim().setSimCountryIso("as");
        assertEquals("1684", NumberingUtils.getCallingCode(app));
        // A SIM operator, once set, takes precedence over the SIM country (1684 becomes 1), and
        // this operator and country pair gives null.
        sim().setSimOperator("310260");
        assertEquals("1", NumberingUtils.getCallingCode(app));
        sim().setSimOperator("23415");
        sim().setSimCountryIso("zz");
        assertNull(NumberingUtils.getCallingCode(app));
    }

    @Test
    public void normalizeNumber() {
        Norvizo norvizo = new Norvizo(app);
        // Plus, 011 and 00 prefixes reach the same number whatever the device number is. A
        // national 0 or a local number takes its country code from the device number, and a short
        // code passes through unchanged.
        assertEquals("442079460000", norvizo.normalizeNumber("+44 20 7946 0000", "15551230001"));
        assertEquals("442079460000", norvizo.normalizeNumber("011 44 20 7946 0000", "15551230001"));
        assertEquals("442079460000", norvizo.normalizeNumber("0044 20 7946 0000", "33612345678"));
        assertEquals("447700900123", norvizo.normalizeNumber("07700 900123", "447911123456"));
        assertEquals("15551230002", norvizo.normalizeNumber("(555) 123-0002", "15551230001"));
        assertEquals("12345", norvizo.normalizeNumber("12345", "15551230001"));
        assertNull(norvizo.normalizeNumber(null, "15551230001"));
    }

    @Test
    public void countryCodeAndSimCountry() {
        Norvizo norvizo = new Norvizo(app);
        assertEquals("5551230001", norvizo.stripCountryCode("15551230001", "US"));
        assertEquals("3401230001", norvizo.stripCountryCode("3401230001", "VI"));
        // An unmapped country gives null, and the shadow SIM reports US by default.
        assertNull(norvizo.stripCountryCode("15551230001", "ZZ"));
        assertEquals("US", norvizo.getSimCountryIso());
    }
}
