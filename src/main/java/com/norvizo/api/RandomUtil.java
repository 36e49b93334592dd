package com.norvizo.api;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class RandomUtil {

    /**
     * One shared generator serves every method in this class.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Returns eight characters drawn from printable ASCII 33 to 126. Confusing characters are not
     * removed.
     */
    public static String generatePassword() {
        return generateRandomString(8, true);
    }

    /**
     * Generate a random BigDecimal value between the given min and max.
     * 
     * @param min
     *            the minimum value
     * @param max
     *            the maximum value
     * @return a random value between the given min and max.
     */
    public static BigDecimal generateRandomBigDecimal(int min, int max) {
        BigDecimal minB = new BigDecimal(min);
        BigDecimal maxB = new BigDecimal(max);
        // nextDouble lies in [0, 1), so the result lies in [min, max). For min 5, max 10 and rand
        // 0.5, the result is 0.5 * 5 + 5 = 7.5. BigDecimal(double) keeps the double's full binary
        // expansion, so the result has a long scale. If min > max, the result lies in (max, min].
        BigDecimal rand = new BigDecimal(SECURE_RANDOM.nextDouble());

        return rand.multiply(maxB.subtract(minB)).add(minB);
    }

    /**
     * Generates a random string of alphabetic characters. The characters can be
     * both upper case and lower case.
     * 
     * @param length
     *            the length of the generated String.
     * @return a random alphabetic string of the given length.
     */
    public static String generateRandomAlpha(int length) {
        return generateRandomAlpha(length, false);
    }

    /**
     * Generates a random string of alphabetic characters. The characters can be
     * both upper case and lower case.
     * 
     * @param length
     *            the length of the generated String.
     * @param removeConfusingChars
     *            whether or not to remove confusing chars, the letters O and L
     *            in either case
     * @return a random alphabetic string of the given length.
     */
    public static String generateRandomAlpha(int length,
            boolean removeConfusingChars) {
        StringBuffer output = new StringBuffer();
        char rnd;
        int size = 0;

        while (size < length) {
            // 65 + [0, 52) gives 65 to 116. Values above 90 ('Z') are shifted by 6 to skip codes
            // 91 to 96, so 91 becomes 97 ('a') and 116 becomes 122 ('z').
            rnd = (char) (65 + (int) (SECURE_RANDOM.nextDouble() * (52)));
            if (rnd > 90) {
                rnd = (char) (rnd + 6);
            }

            // Rejected letters are redrawn instead of remapped, so the length stays exact and the
            // remaining letters stay equally likely. A length of zero or less returns an empty
            // string.
            if (removeConfusingChars
                    && (rnd == 'O' || rnd == 'L' || rnd == 'o' || rnd == 'l')) {
                continue;
            }

            output.append(rnd);
            size++;
        }

        return output.toString();
    }

    /**
     * Generates a random string of digits (0-9).
     * 
     * @param length
     *            the length of the generated String.
     * @return a random numeric string of the given length.
     */
    public static String generateRandomDigits(int length) {
        return generateRandomDigits(length, false);
    }

    /**
     * Generates a random string of digits (0-9).
     * 
     * @param length
     *            the length of the generated String.
     * @param removeConfusingChars
     *            whether or not to remove confusing chars, zero(0) and one(1)
     * @return a random numeric string of the given length.
     */
    public static String generateRandomDigits(int length,
            boolean removeConfusingChars) {
        StringBuffer output = new StringBuffer();
        int rnd;
        int size = 0;

        while (size < length) {
            // Gives 0 to 9 with equal chance.
            rnd = (int) Math.floor(SECURE_RANDOM.nextDouble() * 10);

            // Redrawing instead of remapping keeps 2 to 9 uniform and the length exact.
            if (removeConfusingChars && (rnd == 0 || rnd == 1)) {
                continue;
            }

            output.append(rnd);
            size++;
        }

        return output.toString();
    }

    /**
     * Generates a random string of visible punctuation characters. Examples of
     * characters in this set are: #, !, $, %, and ^
     * 
     * @param length
     *            the length of the generated String.
     * @return a random string of the given length where all the characters are
     *         punctuations.
     */
    public static String generateRandomPunct(int length) {
        StringBuffer output = new StringBuffer();
        char rnd;

        for (int size = 0; size < length; size++) {
            // 33 + [0, 32) gives 33 to 64. The checks must run in this order, because each shift
            // feeds the next check. They step over digits (+10), upper case (+26) and lower case
            // (+26), which covers all 32 punctuation codes. For example, 55 becomes 65 and then 91
            // ('['), and 61 becomes 71, then 97, then 123 ('{').
            rnd = (char) (33 + (int) (SECURE_RANDOM.nextDouble() * (32)));
            if (rnd > 47)
                rnd = (char) (rnd + 10);
            if (rnd > 64)
                rnd = (char) (rnd + 26);
            if (rnd > 96)
                rnd = (char) (rnd + 26);
            output.append(rnd);
        }

        return output.toString();
    }

    /**
     * Generate a random string of alpha numeric characters of the given length.
     * All alphabetic characters can either be upper case or lower case.
     * 
     * @param length
     *            the length of the generated String.
     * @return a random alphabetic numeric string of the given length.
     */
    public static String generateRandomAlphaNum(int length) {
        return generateRandomAlphaNum(length, false);
    }

    /**
     * Generate a random string of alpha numeric characters of the given length.
     * All alphabetic characters can either be upper case or lower case.
     * 
     * @param length
     *            the length of the generated String.
     * @param removeConfusingChars
     *            whether or not to remove confusing chars such as zero(0) or
     *            letter O, letter l, or number one(1)
     * @return a random alphabetic numeric string of the given length.
     */
    public static String generateRandomAlphaNum(int length,
            boolean removeConfusingChars) {
        StringBuffer output = new StringBuffer();
        char rnd;
        int size = 0;

        while (size < length) {
            // 48 + [0, 62) gives 48 to 109. Above 57 ('9'), adding 7 skips to 'A', so 58 becomes
            // 65. The second check then sees the shifted value, and adding 6 skips 91 to 96, so 91
            // becomes 97 ('a'). The top value 109 ends at 122 ('z').
            rnd = (char) (48 + (int) (SECURE_RANDOM.nextDouble() * (62)));
            if (rnd > 57) {
                rnd = (char) (rnd + 7);
            }

            if (rnd > 90) {
                rnd = (char) (rnd + 6);
            }

            // Rejection with a redraw keeps the output exactly length characters long.
            if (removeConfusingChars
                    && (rnd == 'o' || rnd == 'l' || rnd == 'O' || rnd == 'L'
                            || rnd == '0' || rnd == '1')) {
                continue;
            }

            output.append(rnd);
            size++;
        }

        return output.toString();
    }

    /**
     * Generates a random string of visible characters.
     * 
     * @param length
     *            the length of the generated String.
     * @return a random string of length {@code length}.
     */
    public static String generateRandomString(int length) {
        return generateRandomString(length, false);
    }

    /**
     * Generates a random string of visible characters.
     * 
     * @param length
     *            the length of the generated String.
     * @param removeConfusingChars
     *            whether or not to remove confusing chars such as zero(0) or
     *            letter O, letter l, or number one(1)
     * @return a random string of length {@code length}.
     */
    public static String generateRandomString(int length,
            boolean removeConfusingChars) {
        StringBuffer output = new StringBuffer();
        char rnd;
        int size = 0;

        while (size < length) {
            // 33 + [0, 94) covers every printable ASCII code from 33 ('!') to 126 ('~'), excluding
            // space.
            rnd = (char) (33 + (int) (SECURE_RANDOM.nextDouble() * (94)));

            if (removeConfusingChars
                    && (rnd == 'o' || rnd == 'l' || rnd == 'O' || rnd == 'L'
                            || rnd == '0' || rnd == '1')) {
                continue;
            }

            output.append(rnd);
            size++;
        }

        return output.toString();
    }

    /**
     * Returns a random element from a collection. Returns null if the
     * collection is empty.
     * 
     * @param elements
     *            the collection containing elements to choose from
     * @return a randomly selected element from the collection, or null if the
     *         collection is empty
     */
    public static Object getRandomElement(Collection elements) {
        // A null collection throws on size(). A null result also comes back when the chosen
        // element is itself null.
        Object result = null;
        int size = elements.size();
        // pick lies in [0, size). It is computed before the empty check, but with size 0 it is
        // never used.
        int pick = (int) (SECURE_RANDOM.nextDouble() * size);
        int index;

        if (size == 0) {
            return null;
        }

        // Lists are indexed directly. Other collections are walked until the iterator reaches
        // pick, so the cost grows with pick.
        if (elements instanceof List) {
            result = ((List) elements).get(pick);
        } else {
            index = 0;
            Iterator iterator = elements.iterator();
            while (iterator.hasNext()) {
                if (index == pick) {
                    result = iterator.next();
                    break;
                }
                iterator.next();
                index++;
            }
        }

        return result;
    }
}
