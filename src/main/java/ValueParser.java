import java.awt.Color;
import java.awt.Font;

final class ValueParser {

    public static boolean isPoint(String param) {
        if (param == null) {
            return false;
        }

        String str;
        str = param.trim();

        // One comma between two numbers, with spaces around it, e.g. "12, 34". Up to nine digits
        // each, so Integer.parseInt takes them.
        return str.matches("[0-9]{1,9} *, *[0-9]{1,9}");
    }

    public static boolean isFontSpec(String param) {
        if (param == null) {
            return false;
        }

        String str;
        str = param.trim();

        // Family, style and size separated by commas, e.g. "Arial,bold,14"; the family may hold
        // digits, the style only letters, and the size up to nine digits for Integer.parseInt.
        return str.matches("[0-9a-zA-Z ]+,[a-zA-Z ]+, *[0-9]{1,9}");
    }

    /**
     * True for any nonempty run of digits, dots and minus signs after trimming, e.g. "-12.5" or
     * "3"; null and blank text give false.
     */
    public static boolean isNumber(String param) {
        if (param == null) {
            return false;
        }

        String str;
        str = param.trim();

        return str.matches("[0-9.-]+");
    }

    /**
     * Names must be lower-case here, so "Blue" fails even though parseColor lower-cases its input;
     * hex digits may be either case.
     */
    public static boolean isColorSpec(String param) {
        if (param == null) {
            return false;
        }

        return param.trim().matches("black|blue|cyan|darkgray|gray|green|" +
                "lightgray|magenta|orange|pink|red|white|yellow|#[0-9a-fA-F]{6}");
    }

    /**
     * True only for exact lower-case "true" after trimming, so "TRUE" or "yes" give false; trim on
     * null throws, so callers test for null first.
     */
    public static boolean parseBoolean(String param) {
        String str;
        str = param.trim();

        if (str.equals("true")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Expects a spec that passed isFontSpec, giving three comma parts; "Arial, Bold ,14" yields
     * Arial bold 14. A style that is not listed, such as "bold italic" with a space, becomes
     * plain.
     */
    public static Font parseFont(String param) {
        String[] tokens;

        tokens = param.split(",");

        String family;
        family = tokens[0].trim();

        String styleStr;
        styleStr = tokens[1].toLowerCase().trim();

        String sizeStr;
        sizeStr = tokens[2].trim();

        int style;

        if (styleStr.equals("plain")) {
            style = Font.PLAIN;
        } else if (styleStr.equals("bold")) {
            style = Font.BOLD;
        } else if (styleStr.equals("italic")) {
            style = Font.ITALIC;
        } else if (styleStr.equals("bolditalic")) {
            style = Font.BOLD + Font.ITALIC;
        } else {
            style = Font.PLAIN;
        }

        int size;
        size = Integer.parseInt(sizeStr);

        Font font;
        font = new Font(family, style, size);

        return font;
    }

    /**
     * Unrecognized text gives white. Input is lower-cased first, so "RED" works here, and
     * "#FF8000" becomes Color(0xff8000): red 255, green 128, blue 0, fully opaque.
     */
    public static Color parseColor(String param) {
        Color color;
        color = Color.white;

        String str;
        str = param.trim().toLowerCase();

        if (str.equals("black")) {
            color = Color.black;
        } else if (str.equals("blue")) {
            color = Color.blue;
        } else if (str.equals("cyan")) {
            color = Color.cyan;
        } else if (str.equals("darkgray")) {
            color = Color.darkGray;
        } else if (str.equals("gray")) {
            color = Color.gray;
        } else if (str.equals("green")) {
            color = Color.green;
        } else if (str.equals("lightgray")) {
            color = Color.lightGray;
        } else if (str.equals("magenta")) {
            color = Color.magenta;
        } else if (str.equals("orange")) {
            color = Color.orange;
        } else if (str.equals("pink")) {
            color = Color.pink;
        } else if (str.equals("red")) {
            color = Color.red;
        } else if (str.equals("white")) {
            color = Color.white;
        } else if (str.equals("yellow")) {
            color = Color.yellow;
        } else if (str.matches("#[0-9a-fA-F]{6}")) {
            int rgb;
            rgb = Integer.parseInt(str.substring(1), 16);
            color = new Color(rgb);
        }

        return color;
    }

    /**
     * Color.darker scales each channel to about 70 percent; when the input is not fully opaque,
     * the result is rebuilt with the original alpha so translucent colors stay translucent.
     */
    public static Color darkened(Color color) {
        int alpha;
        alpha = color.getAlpha();

        Color color1;
        color1 = color.darker();

        if (alpha == 255) {
            return color1;
        } else {
            int green, blue, red;

            red = color1.getRed();
            green = color1.getGreen();
            blue = color1.getBlue();

            return new Color(red, green, blue, alpha);
        }
    }

    /**
     * Same as darkened with darker applied twice, about 49 percent of each channel.
     */
    public static Color darkenedTwice(Color color) {
        int alpha = color.getAlpha();
        Color color1 =  color.darker().darker();

        if (alpha == 255) {
            return color1;
        } else {
            int green, blue, red;

            red = color1.getRed();
            green = color1.getGreen();
            blue = color1.getBlue();

            return new Color(red, green, blue, alpha);
        }
    }

    /**
     * Case-insensitive; each known word maps to its own power of two, so ChartSettings can add
     * them into one flags value, and an unknown word gives 0.
     */
    public static int parseEffect(String str) {
        int ret;
        ret = 0;

        String token;
        token = str.trim().toLowerCase();

        if (token.equals("rotateleft")) {
            ret = 1;
        } else if (token.equals("rotateright")) {
            ret = 2;
        } else if (token.equals("growing")) {
            ret = 4;
        } else if (token.equals("falling")) {
            ret = 8;
        } else if (token.equals("backing")) {
            ret = 16;
        } else if (token.equals("fromleft")) {
            ret = 32;
        } else if (token.equals("fromback")) {
            ret = 64;
        }

        return ret;
    }

    public static String unescapeUnicode(String str) {
        StringBuffer escaped = new StringBuffer();

        StringBuffer chunk;
        char[] chars = str.toCharArray();

        int count;
        int i;

        i = 0;

        while (i < chars.length) {
            if (chars[i] == '\\') {
                chunk = new StringBuffer();

                for(count = 0; count < 6 && i + count < chars.length; count++) {
                    chunk.append(chars[i + count]);
                }

                if (count == 6) {
                    String unicodeStr;
                    unicodeStr = chunk.toString();

                    // The dot stands for the backslash already checked at chars[i].
                    if (unicodeStr.matches(".u[0-9a-fA-F]{4}")) {
                        escaped.append((char)Integer.parseInt(
                                unicodeStr.substring(2), 16));

                        i += 6;
                    } else {
                        escaped.append(chars[i++]);
                    }
                } else {
                    escaped.append(chars[i++]);
                }
            } else {
                escaped.append(chars[i++]);
            }
        }

        return escaped.toString();
    }
}
