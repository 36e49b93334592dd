/*
 * Checks the account flow of Norvizo: registration, verification by SMS code or by call, ping,
 * unregistration, a server outage, the work done in onApplicationCreate, and the preference-backed
 * settings. The base class's helpers set the device number, read the last code issued for a
 * channel and number, post directly to the server and wait on conditions. post returns a status
 * such as 404.
 */
package com.norvizo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import host.HostTestCase;

import org.json.JSONObject;
import org.junit.Test;

public class NorvizoAccountTest extends HostTestCase {

    @Test
    public void registerGetsAGcmIdAndRegistersTheNumber() {
        Norvizo norvizo = new Norvizo(app);
        // register(true) both obtains a GCM id and registers the number, and lastCode shows that a
        // code was issued for that number.
        assertTrue(norvizo.register(true));
        assertTrue(norvizo.isRegistered());
        assertFalse(Norvizo.needsInviteFlag);
        assertNotNull(GcmUtils.getExistingGcmId(app));
        assertNotNull(lastCode("SMS", NUMBER));
    }

    @Test
    public void registerOfANumberWithoutInviteNeedsInvite() {
        // A number without an invitation still registers, but it sets the static needsInviteFlag.
        setDeviceNumber("+15551239999");
        Norvizo norvizo = new Norvizo(app);
        assertTrue(norvizo.register(true));
        assertTrue(norvizo.isRegistered());
        assertTrue(Norvizo.needsInviteFlag);
    }

    @Test
    public void registerFailsWithoutNumberOrPlayServices() {
        setDeviceNumber(null);
        assertFalse(new Norvizo(app).register(true));
        setDeviceNumber("+" + NUMBER);
        // Removing the Play services package makes register fail even with a valid number.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        assertFalse(new Norvizo(app).register(true));
        assertFalse(new Norvizo(app).isRegistered());
    }

    @Test
    public void requestVerifyAndCallSendANewCode() {
        Norvizo norvizo = new Norvizo(app);
        // Before registration both requests fail. After register(false), each request sends a new
        // code, and the code from the call verifies.
        assertFalse(norvizo.requestVerify());
        assertFalse(norvizo.requestVerificationCall());
        assertTrue(norvizo.register(false));
        assertTrue(norvizo.requestVerify());
        assertTrue(norvizo.requestVerificationCall());
        assertTrue(norvizo.verify(lastCode("Call", NUMBER)));
        assertFalse(Norvizo.needsInviteFlag);
    }

    @Test
    public void verifyTakesOnlyTheRightCode() {
        Norvizo norvizo = new Norvizo(app);
        assertTrue(norvizo.register(false));
        String code = lastCode("SMS", NUMBER);
        // Adds one and wraps at 1,000,000 while keeping six digits, so the wrong code always
        // differs from the right one: 123456 gives 123457, and 999999 gives 000000.
        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
        assertFalse(norvizo.verify(wrong));
        assertFalse(norvizo.isVerified());
        assertTrue(norvizo.verify(code));
        assertTrue(norvizo.isVerified());
    }

    @Test
    public void pingTakesTheServersStatus() {
        Norvizo norvizo = verifiedDevice();
        norvizo.setRegistered(false);
        norvizo.setVerified(false);
        // Flags cleared locally are set again from the server's reply to ping.
        assertTrue(ServerUtilities.ping(norvizo));
        assertTrue(norvizo.isRegistered());
        assertTrue(norvizo.isVerified());
    }

    @Test
    public void unregisterForgetsTheDevice() throws Exception {
        Norvizo norvizo = verifiedDevice();
        norvizo.unregister(NUMBER, norvizo.getAppKey());
        assertFalse(norvizo.isRegistered());
        // Once the server has forgotten the device, a ping with the old key gets 404.
        assertEquals(404, post("ping", new JSONObject().put("number", NUMBER).put("appId", 1)
                .put("appKey", norvizo.getAppKey())));
    }

    @Test
    public void serverDownFailsEachCall() throws Exception {
        Norvizo norvizo = verifiedDevice();
        // During the outage every call returns false, but the local registered flag is left
        // unchanged.
        whileServerDown(() -> {
            assertFalse(norvizo.requestVerify());
            assertFalse(norvizo.verify(lastCode("SMS", NUMBER)));
            assertFalse(ServerUtilities.ping(norvizo));
        });
        assertTrue(norvizo.isRegistered());
    }

    @Test
    public void applicationCreateListensForServiceAndUnregistersAChangedNumber() throws Exception {
        Norvizo norvizo = new Norvizo(app);
        norvizo.onApplicationCreate();
        // After onApplicationCreate, a service state report reaches the listener, so the state
        // counts as available.
        shadowOf(app.getSystemService(TelephonyManager.class)).setServiceState(new ServiceState());
        assertTrue(CarrierServiceListener.isServiceStateAvailable());

        verifiedDevice();
        String oldKey = norvizo.getAppKey();
        // A changed device number makes onApplicationCreate store the new number without its plus
        // sign, issue a new app key, drop the registration and keep the app active. The old key is
        // removed from the server only later, so the test waits for the 404.
        setDeviceNumber("+15551230003");
        norvizo.onApplicationCreate();
        assertEquals("15551230003", Norvizo.getNorvizoPreferences(app).getString("NUMBER", null));
        assertNotEquals(oldKey, norvizo.getAppKey());
        assertFalse(norvizo.isRegistered());
        assertTrue(norvizo.isActive());
        JSONObject oldDevice = new JSONObject().put("number", NUMBER).put("appId", 1).put("appKey", oldKey);
        await(() -> {
            try {
                return post("ping", oldDevice) == 404;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void applicationCreateCleansCachesOnceADay() {
        DBUtils.addMessageToCache(app, "old");
        ContentValues values = new ContentValues();
        values.put("initDate", System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
        new DBUtils.NorvizoDBHelper(app).getWritableDatabase().update("MessageCache", values, null, null);
        // The first call leaves the 30-day-old entry in place. Only after the last check time is
        // set to 1, earlier than any real check, does the next call clean the cache.
        new Norvizo(app).onApplicationCreate();
        assertTrue(DBUtils.messageExistsInCache(app, "old"));
        Norvizo.getNorvizoPreferences(app).edit().putLong("LAST_CACHE_CHECK", 1).commit();
        new Norvizo(app).onApplicationCreate();
        assertFalse(DBUtils.messageExistsInCache(app, "old"));
    }

    @Test
    public void settingsUseTheirKeys() {
        Norvizo norvizo = new Norvizo(app);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Each setting lives in the default preferences. The defaults shown are send-carrier on,
        // unverified off, split recipients on, free on and paid off.
        norvizo.deactivate();
        assertFalse(norvizo.isActive());
        norvizo.activate();
        assertTrue(prefs.getBoolean("pref_key_norvizo_active", false));
        assertTrue(norvizo.isSendCarrier());
        norvizo.setSendCarrier(false);
        assertFalse(prefs.getBoolean("pref_key_norvizo_send_carrier", true));
        assertFalse(norvizo.allowUnverified());
        norvizo.setAllowUnverified(true);
        assertTrue(norvizo.allowUnverified());
        assertTrue(norvizo.getSplitMmsRecipients());
        norvizo.setSplitMmsRecipients(false);
        assertFalse(norvizo.getSplitMmsRecipients());
        assertTrue(norvizo.hasFree());
        assertFalse(norvizo.hasPaid());
        norvizo.setHasFree(false);
        norvizo.setHasPaid(true);
        assertFalse(norvizo.hasFree());
        assertTrue(norvizo.hasPaid());
    }
}
