/*
 * Checks the error catalogue and the Osm2poError wrapper. Enum numbers must be unique, OK must be
 * 0 and 900 is reserved for the internal error. An error keeps its number and arguments when it is
 * wrapped and when its message is rendered in English, in German or for an unknown language.
 */
package de.cm.osm2po.errors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class Osm2poErrorTest {

    @Test
    void numbersAreUniqueWithOkZeroAndInternal900() {
        Set<Integer> numbers = new HashSet<Integer>();
        for (Osm2poErrorEnum e : Osm2poErrorEnum.values()) {
            assertTrue(numbers.add(e.getNumber()), e.name());
            // 900 may belong only to ERR_INTERNAL, the number the wrapper gives to foreign
            // throwables below.
            assertTrue(e.getNumber() != 900 || e == Osm2poErrorEnum.ERR_INTERNAL);
        }
        assertEquals(0, Osm2poErrorEnum.OK.getNumber());

        // any other throwable becomes the internal error with it as cause
        IllegalStateException ise = new IllegalStateException("boom");
        Osm2poError internal = new Osm2poError(ise);
        assertEquals(900, internal.getNumber());
        assertSame(ise, internal.getCause());
        assertTrue(internal.getMessage().contains("boom"));
    }

    @Test
    void wrappedErrorKeepsNumberAndArgsInEachLanguage() {
        // Wrapping an Osm2poError in another keeps the inner enum's number instead of turning it
        // into 900 as other throwables are.
        Osm2poError e = new Osm2poError(new Osm2poError(
                Osm2poErrorEnum.ERR_PARAMETER_INVALID, "maxCost", "abc"));
        assertEquals(Osm2poErrorEnum.ERR_PARAMETER_INVALID.getNumber(), e.getNumber());
        String en = e.getMessage();
        String de = e.getLocalizedMessage(LangEnum.findByCode("de"));
        assertTrue(en.contains("maxCost") && en.contains("abc"), en);
        assertTrue(de.contains("maxCost") && de.contains("abc"), de);
        assertNotEquals(en, de);
        // unknown or empty codes fall back to English
        assertEquals(en, e.getLocalizedMessage(LangEnum.findByCode("")));
        assertEquals(en, e.getLocalizedMessage(LangEnum.findByCode("fr")));

        // An Integer argument is formatted into the German message as 42.
        Osm2poError r = new Osm2poError(Osm2poErrorEnum.ERR_ROUTER_NOT_FOUND, Integer.valueOf(42));
        assertTrue(r.getLocalizedMessage(LangEnum.DE).contains("42"));
        // getMessage takes a null language and still returns the text OK.
        assertEquals("OK", Osm2poErrorEnum.OK.getMessage(null));
    }
}
