/*
 * Checks ValueParser's static checks and parsers on single strings. It covers which forms each
 * check admits, what the parsers return for unknown input, and how unicode escapes are expanded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;

import org.junit.Test;

public class ValueParserTest {

    @Test
    public void checksAdmitOnlyTheirForms() {
        // A point is two non-negative integers joined by a comma. Spaces around it are allowed,
        // but a minus sign or a semicolon is not, and null is rejected without an exception.
        assertTrue(ValueParser.isPoint(" 12, 34 "));
        assertFalse(ValueParser.isPoint("12;34"));
        assertFalse(ValueParser.isPoint("-1,2"));
        assertFalse(ValueParser.isPoint(null));

        // A font spec needs three comma parts. A space is allowed inside the family name but not
        // inside the style.
        assertTrue(ValueParser.isFontSpec("Arial 2,bold,14"));
        assertFalse(ValueParser.isFontSpec("Arial,14"));
        assertFalse(ValueParser.isFontSpec("Arial,bold 1,14"));

        // Exponent notation is not admitted.
        assertTrue(ValueParser.isNumber(" -2.5 "));
        assertFalse(ValueParser.isNumber("1e3"));
        assertFalse(ValueParser.isNumber(null));

        assertTrue(ValueParser.isColorSpec(" darkgray "));
        assertTrue(ValueParser.isColorSpec("#FF80aa"));
        // Colour names must be lower case, and hex colours must have six digits.
        assertFalse(ValueParser.isColorSpec("Red"));
        assertFalse(ValueParser.isColorSpec("#ff80"));
        assertFalse(ValueParser.isColorSpec(null));
    }

    @Test
    public void parsersReadBooleansFontsColoursAndEffects() {
        assertTrue(ValueParser.parseBoolean(" true "));
        // Only lower-case true, trimmed of spaces, is read as true.
        assertFalse(ValueParser.parseBoolean("TRUE"));

        assertEquals(new Font("Serif", Font.BOLD | Font.ITALIC, 14),
                ValueParser.parseFont(" Serif , BoldItalic , 14 "));
        assertEquals(Font.ITALIC, ValueParser.parseFont("Serif,italic,9").getStyle());
        // An unknown style falls back to PLAIN. parseColor accepts a mixed-case name that
        // isColorSpec would reject, and it returns white for an unknown one.
        assertEquals(Font.PLAIN, ValueParser.parseFont("Serif,heavy,9").getStyle());

        assertEquals(new Color(0xff8000), ValueParser.parseColor("#FF8000"));
        assertEquals(Color.lightGray, ValueParser.parseColor(" LightGray "));
        assertEquals(Color.white, ValueParser.parseColor("purple"));

        assertEquals(64, ValueParser.parseEffect(" FromBack "));
        // An unknown effect name gives 0.
        assertEquals(0, ValueParser.parseEffect("spin"));
    }

    @Test
    public void unicodeEscapesAreExpandedAndOtherBackslashesKept() {
        assertEquals("\u00e9t\u00c9!", ValueParser.unescapeUnicode("\\u00e9t\\u00C9!"));
        // Hex digits may be in either case. A backslash not followed by u, a u-escape with a
        // non-hex digit, or one cut short at the end of the string is kept exactly as written.
        assertEquals("a\\x0041", ValueParser.unescapeUnicode("a\\x0041"));
        assertEquals("\\u00g1", ValueParser.unescapeUnicode("\\u00g1"));
        assertEquals("end\\u00e", ValueParser.unescapeUnicode("end\\u00e"));
    }
}
