/*
 * Bridges calls into the MMS PDU persister across Android versions and adds two string helpers. On
 * JELLY_BEAN_MR1 and later, the three persist methods call the persister's newer overloads
 * directly and pass the pre-opened file map. On older releases they look up a shorter overload by
 * reflection and drop the extra arguments. Any failure on the reflective path reaches the caller
 * as an MmsException. The hex and digit helpers do not use the persister.
 */
package com.talroto;

import android.net.Uri;
import android.os.Build;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;

public class OldApiSupport {

    public static Uri pduPersist(PduPersister persister, GenericPdu pdu, Uri uri, boolean createThreadId, boolean groupMmsEnabled, HashMap<Uri, InputStream> preOpenedFiles) throws MmsException {

        // This check comes first because its SDK bound is higher than the JELLY_BEAN_MR1 branch
        // below. If the two were swapped, matching devices would take the next branch and honour
        // createThreadId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            // Samsung devices always create a thread id
            return persister.persist(pdu, uri, true, groupMmsEnabled, preOpenedFiles);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return persister.persist(pdu, uri, createThreadId, groupMmsEnabled, preOpenedFiles);

        } else {
            Method method = null;
            try {
                // Only the two-argument persist(GenericPdu, Uri) exists here, so createThreadId,
                // groupMmsEnabled and preOpenedFiles have no effect on this path.
                method = persister.getClass().getMethod("persist", new Class[]{GenericPdu.class, Uri.class});
                return (Uri) method.invoke(persister, new Object[]{pdu, uri});
            } catch (Exception e) {
                if (e instanceof MmsException) {
                    throw (MmsException) e;
                }
                // Lookup failures, access errors and errors raised by the invoked method all end
                // as an MmsException, with the original exception kept as its cause.
                throw new MmsException("Thrown in reflected method.", e);
            }
        }
    }

    public static Uri pduPersistPart(PduPersister persister, PduPart part, long msgId, HashMap<Uri, InputStream> preOpenedFiles) throws MmsException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return persister.persistPart(part, msgId, preOpenedFiles);
        } else {
            Method method = null;
            try {
                method = persister.getClass().getMethod("persistPart", new Class[]{PduPart.class, long.class});
                return (Uri) method.invoke(persister, new Object[]{part, msgId});
            } catch (Exception e) {
                if (e instanceof MmsException) {
                    throw (MmsException) e;
                }
                throw new MmsException("Thrown in reflected method.", e);
            }
        }
    }

    public static void pduUpdateParts(PduPersister persister, Uri uri, PduBody body, HashMap<Uri, InputStream> preOpenedFiles) throws MmsException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            persister.updateParts(uri, body, preOpenedFiles);
        } else {
            Method method = null;
            try {
                method = persister.getClass().getMethod("updateParts", new Class[]{Uri.class, PduBody.class});
                method.invoke(persister, new Object[]{uri, body});
            } catch (Exception e) {
                if (e instanceof MmsException) {
                    throw (MmsException) e;
                }
                throw new MmsException("Thrown in reflected method.", e);
            }
        }
    }


    /**
     * Each byte becomes two lowercase hex digits, high nibble first, so the result is twice the
     * array length. A null array gives null and an empty one gives an empty string.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        StringBuilder ret = new StringBuilder(2 * bytes.length);

        for (int i = 0; i < bytes.length; i++) {
            int b;

            // The mask drops the sign bits that the shift copies in for negative bytes. For
            // example, 0xA3 is -93, the shift gives -6, and masking leaves 10, which indexes 'a';
            // the low nibble 3 then completes "a3".
            b = 0x0f & (bytes[i] >> 4);

            ret.append("0123456789abcdef".charAt(b));

            b = 0x0f & bytes[i];

            ret.append("0123456789abcdef".charAt(b));
        }

        return ret.toString();
    }

    /**
     * Every character that Character.digit accepts in base 10, including non-ASCII decimal digits,
     * is written as its ASCII digit. Other characters such as '+' are kept, and number must not be
     * null.
     */
    public static String replaceUnicodeDigits(String number) {
        StringBuilder normalizedDigits = new StringBuilder(number.length());
        for (char c : number.toCharArray()) {
            int digit = Character.digit(c, 10);
            if (digit != -1) {
                normalizedDigits.append(digit);
            } else {
                normalizedDigits.append(c);
            }
        }
        return normalizedDigits.toString();
    }

}
