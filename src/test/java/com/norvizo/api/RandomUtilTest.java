/*
 * Checks RandomUtil's generators by sampling. Each string must have the requested length and use
 * only the expected alphabet. The variants that avoid confusing characters must drop look-alike
 * letters and digits. BigDecimal draws must stay in range, and element picks must reach every
 * member of a collection.
 */
package com.norvizo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class RandomUtilTest {

    /**
     * Fails on the first character that is not in the alphabet and names that character in the
     * message.
     */
    private static void assertDrawnFrom(String alphabet, String s, int length) {
        assertEquals(length, s.length());
        for (char c : s.toCharArray()) {
            assertTrue(c + " not in " + alphabet, alphabet.indexOf(c) >= 0);
        }
    }

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final String DIGITS = "0123456789";
    /**
     * The 32 ASCII punctuation characters. The quote and the backslash are escaped in the literal.
     */
    private static final String PUNCT = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";

    @Test
    public void generatorsKeepTheirLengthAndAlphabet() {
        assertDrawnFrom(LETTERS, RandomUtil.generateRandomAlpha(400), 400);
        assertDrawnFrom(DIGITS, RandomUtil.generateRandomDigits(400), 400);
        assertDrawnFrom(PUNCT, RandomUtil.generateRandomPunct(400), 400);
        assertDrawnFrom(LETTERS + DIGITS, RandomUtil.generateRandomAlphaNum(400), 400);
        assertDrawnFrom(LETTERS + DIGITS + PUNCT, RandomUtil.generateRandomString(400), 400);
        assertDrawnFrom(LETTERS + DIGITS + PUNCT, RandomUtil.generatePassword(), 8);
        // 3000 draws must hit all 32 punctuation characters, which catches an alphabet that is too
        // narrow. Splitting on the empty string gives one element per character.
        assertEquals(32, new HashSet<String>(Arrays.asList(RandomUtil.generateRandomPunct(3000).split(""))).size());
    }

    @Test
    public void confusingCharsAreRedrawn() {
        // Without O, o, L and l, the letters allowed when confusing characters are avoided. The
        // digits 0 and 1 are excluded in the same way.
        String noConfusing = LETTERS.replaceAll("[OoLl]", "");
        assertDrawnFrom(noConfusing, RandomUtil.generateRandomAlpha(400, true), 400);
        assertDrawnFrom("23456789", RandomUtil.generateRandomDigits(400, true), 400);
        assertDrawnFrom(noConfusing + "23456789", RandomUtil.generateRandomAlphaNum(400, true), 400);
        assertDrawnFrom(noConfusing + "23456789" + PUNCT, RandomUtil.generateRandomString(400, true), 400);
    }

    @Test
    public void bigDecimalLiesBetweenMinAndMax() {
        for (int i = 0; i < 200; i++) {
            BigDecimal value = RandomUtil.generateRandomBigDecimal(5, 10);
            // The lower bound is inclusive and the upper bound exclusive, checked over 200 draws.
            assertTrue(value.compareTo(new BigDecimal(5)) >= 0 && value.compareTo(new BigDecimal(10)) < 0);
        }
    }

    @Test
    public void randomElementOfAListASetOrNothing() {
        List<String> list = Arrays.asList("a", "b", "c");
        assertTrue(list.contains(RandomUtil.getRandomElement(list)));
        assertTrue(list.contains(RandomUtil.getRandomElement(new HashSet<String>(list))));
        // 200 draws from a three-element set must return all three elements, so a set is not
        // always read at one fixed position.
        assertEquals(3, new HashSet<Object>(Arrays.asList(drawMany(new HashSet<String>(list)))).size());
        // An empty collection yields null.
        assertNull(RandomUtil.getRandomElement(Collections.emptyList()));
    }

    private static Object[] drawMany(HashSet<String> set) {
        Object[] drawn = new Object[200];
        for (int i = 0; i < drawn.length; i++) {
            drawn[i] = RandomUtil.getRandomElement(set);
        }
        return drawn;
    }
}
