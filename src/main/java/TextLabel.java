/*
 * Holds a label's text, font, color and position, built from the parts of a parameter value. Each
 * constructor takes the parts it is given and checks them with ValueParser: a missing or invalid
 * font becomes 12-point plain Arial, an invalid color leaves black, and an invalid position leaves
 * (0, 0).
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;

final class TextLabel {

    public String text;
    public Font font;
    public Color color = Color.black;
    public Point position = new Point(0,0);

    /**
     * Empty text with every default, the starting value for labels before parameters are read.
     */
    TextLabel() {
        this.text = "";
        this.font = new Font("Arial", Font.PLAIN, 12);
        this.color = Color.black;
        this.position = new Point(0,0);
    }

    /**
     * Font-and-color form; the text is always empty.
     */
    TextLabel(String fontSpec, String colorSpec) {
        text = "";
        if (ValueParser.isFontSpec(fontSpec)) {
            font = ValueParser.parseFont(fontSpec);
        } else {
            font = new Font("Arial", Font.PLAIN, 12);
        }
        if (ValueParser.isColorSpec(colorSpec)) {
            this.color = ValueParser.parseColor(colorSpec);
        }
        position = new Point(0,0);
    }

    TextLabel(String text, String fontSpec, String colorSpec) {
        if (text != null) {
            this.text = ValueParser.unescapeUnicode(text);
        }
        if (ValueParser.isFontSpec(fontSpec)) {
            font = ValueParser.parseFont(fontSpec);
        } else {
            font = new Font("Arial", Font.PLAIN, 12);
        }
        if (ValueParser.isColorSpec(colorSpec)) {
            this.color = ValueParser.parseColor(colorSpec);
        }
        position = new Point(0,0);
    }

    /**
     * Title form: the three-part rules plus a position in x,y form.
     */
    TextLabel(String text, String fontSpec, String colorSpec, String posSpec) {
        if (text != null) {
            this.text = ValueParser.unescapeUnicode(text);
        }
        if (ValueParser.isFontSpec(fontSpec)) {
            font = ValueParser.parseFont(fontSpec);
        } else {
            font = new Font("Arial", Font.PLAIN, 12);
        }
        if (ValueParser.isColorSpec(colorSpec)) {
            this.color = ValueParser.parseColor(colorSpec);
        }
        // isPoint admits one comma between two numbers, with spaces around it, so "10, 20" places
        // the label at (10, 20).
        if (ValueParser.isPoint(posSpec)) {
            String[] tokens = posSpec.split(",", 2);
            position.x = Integer.parseInt(tokens[0].trim());
            position.y = Integer.parseInt(tokens[1].trim());
        }
    }
}
