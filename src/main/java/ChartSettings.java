/*
 * Gathers the chart options from applet parameters into public fields that the drawing code reads.
 * Defaults come from the instance initializer, and readParameters overrides each option whose
 * parameter is present and passes ValueParser's checks, leaving the default otherwise. The series
 * and element counts are read first because allocateArrays sizes the label, color and data arrays
 * from them before the per-series and per-element parameters fill those arrays. Free text goes
 * through ValueParser.unescapeUnicode, and multi-part values are split on '|' into parts that
 * TextLabel or ValueParser turn into fonts, colors and positions.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.util.StringTokenizer;

final class ChartSettings {

    /**
     * Reached only through getChartPos; set from the ChartPos parameter in x,y form.
     */
    private Point chartPos;
    /**
     * Sum of the ChartEffect bit values from ValueParser.parseEffect; 0 means no effect.
     */
    public int effectFlags;
    public boolean showTitle;
    public boolean showGrid;
    public boolean showLegend;
    public boolean showYLabels;
    public boolean showXLabels;
    public boolean showZLabels;
    public TextLabel titleLabel;
    public TextLabel subtitleLabel;
    public boolean titleShadow;
    /**
     * 0 for none; 1 fade in, 2 from left, 4 from right, and the fade-in combinations 3 and 5 as
     * their sums.
     */
    public int titleEffect;
    public boolean wallFilled;
    public Color wallColor;
    /**
     * 0 for vertical, 1 for horizontal.
     */
    public int legendOrientation;
    public Point legendPos;
    public Color legendBoxColor;
    public TextLabel legendFontColorLabel;
    public String yLabelFormat;
    public String[] xLabels;
    public String[] seriesLabels;
    /**
     * 0 when BarLabelFormat is exactly "basic", 1 for any other value given.
     */
    public int barLabelFormat;
    public Font barLabelFont;
    public boolean barFrame;
    public boolean antialiasing;
    public TextLabel xAxisTitle;
    public TextLabel yAxisTitle;
    public TextLabel zAxisTitle;
    public TextLabel xLabelFontColor;
    public TextLabel yLabelFontColor;
    public TextLabel zLabelFontColor;
    public double scale;
    /**
     * Elements per series, which is the column count of data and the length of xLabels.
     */
    public int elementCount;
    public int seriesCount;
    public Image bgImage;
    public String bgImageUrl;
    public Color bgColor1;
    public Color bgColor2;
    public boolean bgTwoColors;
    public boolean autoYScale;
    /**
     * yMax, yMin and yIntervals stay at -1 unless their parameters hold numeric text.
     */
    public double yMax;
    public double yMin;
    public double yIntervals;
    public Color[] seriesColors;
    /**
     * Indexed [series][element]; entries a SeriesNData parameter does not supply stay 0.0.
     */
    public double[][] data;
    /**
     * Both rotations are kept in radians, converted from the degree values of rotateX and rotateY.
     */
    public double rotateXRadians;
    public double rotateYRadians;

    /**
     * Sizes every per-series and per-element array from the current counts, so it must run after
     * seriesCount and elementCount are final and before any loop writes into the arrays. Labels
     * start empty and every series color starts red; a count of zero gives empty arrays.
     */
    private void allocateArrays() {
        data = new double[seriesCount][elementCount];

        xLabels = new String[elementCount];
        seriesLabels = new String[seriesCount];
        seriesColors = new Color[seriesCount];

        int i;

        for (i = 0; i < elementCount; i++) {
            xLabels[i] = new String();
        }

        for (i = 0; i < seriesCount; i++) {
            seriesColors[i] = Color.red;
            seriesLabels[i] = new String();
        }
    }

    {
        // Java runs this block before any constructor body, so readParameters always starts from
        // these values; with no count parameters the chart has one series of two elements.
        chartPos = new Point(0,0);
        effectFlags = 0;
        showTitle = true;
        showGrid = true;
        showLegend = true;
        showYLabels = true;
        showXLabels = true;
        showZLabels = true;
        titleLabel = new TextLabel();
        subtitleLabel = new TextLabel();
        titleEffect = 0;
        wallFilled = true;
        wallColor = new Color(200, 200, 200);
        legendOrientation = 0;
        legendPos = new Point(0,0);
        legendBoxColor = Color.yellow;
        legendFontColorLabel = new TextLabel();
        yLabelFormat = "############";
        barLabelFormat = 0;
        barLabelFont = new Font("Arial", Font.PLAIN, 10);
        barFrame = false;
        antialiasing = false;
        xAxisTitle = new TextLabel();
        yAxisTitle = new TextLabel();
        zAxisTitle = new TextLabel();
        xLabelFontColor = new TextLabel();
        yLabelFontColor = new TextLabel();
        zLabelFontColor = new TextLabel();
        scale = 100;
        elementCount = 2;
        seriesCount = 1;
        bgColor1 = Color.white;
        bgColor2 = Color.white;
        bgTwoColors = false;
        autoYScale = false;
        yMax = -1;
        yMin = -1;
        yIntervals = -1;
        rotateXRadians = 0;
        rotateYRadians = 0;
    }

    /**
     * Returns the field itself, so a caller that changes its x or y changes the stored position.
     */
    public final Point getChartPos() { return chartPos; }

    /**
     * Reads the parameters in a fixed order and applies each one only when it is present and
     * valid. The two counts must come before allocateArrays, and the Series and XLabel loops after
     * it, since those loops index the arrays it creates.
     */
    public final void readParameters(C3DBarTrial applet) {
        String[] tokens = new String[6];

        String str;
        str = null;

        int i;

        str = applet.getParameter("nSeries");

        if (ValueParser.isNumber(str)) {
            seriesCount = Integer.parseInt(str);

            // A negative count falls back to one series; zero is kept and yields empty series
            // arrays.
            if (seriesCount < 0) {
                seriesCount = 1;
            }
        }

        str = applet.getParameter("nElements");

        if (ValueParser.isNumber(str)) {
            elementCount = Integer.parseInt(str);

            // A negative count falls back to two elements; zero is kept.
            if (elementCount < 0) {
                elementCount = 2;
            }
        }

        // Must follow both counts, which size the arrays, and precede the loops at the end that
        // fill them.
        allocateArrays();

        str = applet.getParameter("LicenseKey");

        str = applet.getParameter("ChartPos");

        // The isPoint check lets both parseInt calls below succeed; "40, 25" gives (40, 25).
        if (ValueParser.isPoint(str)) {
            String[] points;
            points = str.split(",", 2);

            chartPos.x = Integer.parseInt(points[0].trim());
            chartPos.y = Integer.parseInt(points[1].trim());
        }

        str = applet.getParameter("ChartEffect");

        if (str != null) {
            StringTokenizer tok = new StringTokenizer(str, "|");

            // Up to two '|' parts are read and their bit values added, e.g. "growing|fromleft"
            // gives 4 + 32 = 36; unknown words add 0 and a third part is ignored.
            for (i = 0; tok.hasMoreTokens() && i < 2; i++) {
                tokens[i] = tok.nextToken();

                effectFlags += ValueParser.parseEffect(tokens[i]);
            }
        }

        str = applet.getParameter("WallColor");

        if (str != null) {
            String string;
            // Lower-cased first, so "NoFill" also turns the fill off; any other unrecognized value
            // leaves the wall as it was.
            string = str.trim().toLowerCase();

            if (string.equals("nofill")) {
                wallFilled = false;
            } else if (ValueParser.isColorSpec(string)) {
                wallColor = ValueParser.parseColor(string);
            }
        }

        // Boolean parameters here and below are true only for the exact text "true"; any other
        // value present sets them false, and an absent one keeps the default.
        str = applet.getParameter("TitleShadow");

        if (str != null) {
            titleShadow = ValueParser.parseBoolean(str);
        }

        str = applet.getParameter("Title");

        // Up to four parts separated by '|': text, font, colour and position, e.g.
        // "Sales|Arial,bold,16|blue|10,20". The array is fresh here, for the subtitle and for the
        // background colours, so parts that are missing reach TextLabel as null.
        if (str != null) {
            tokens = new String[6];
            StringTokenizer tok = new StringTokenizer(str, "|");

            for (i = 0; tok.hasMoreTokens() && i < 4; i++) {
                tokens[i] = tok.nextToken();
            }

            titleLabel = new TextLabel(tokens[0], tokens[1], tokens[2], tokens[3]);
        }

        str = applet.getParameter("Subtitle");

        if (str != null) {
            tokens = new String[6];
            StringTokenizer tok = new StringTokenizer(str, "|");

            for (i = 0; tok.hasMoreTokens() && i < 4; i++) {
                tokens[i] = tok.nextToken();
            }

            subtitleLabel = new TextLabel(tokens[0], tokens[1], tokens[2], tokens[3]);
        }

        str = applet.getParameter("TitleEffect");

        if (str != null) {
            String string;
            // Case-insensitive; 3 and 5 are 1 + 2 and 1 + 4, fade in combined with a direction,
            // and an unknown word keeps the previous value.
            string = str.trim().toLowerCase();

            if (string.equals("fadein")) {
                titleEffect = 1;
            } else if (string.equals("fromleft")) {
                titleEffect = 2;
            } else if (string.equals("fromright")) {
                titleEffect = 4;
            } else if (string.equals("fadeinfromleft")) {
                titleEffect = 3;
            } else if (string.equals("fadeinfromright")) {
                titleEffect = 5;
            }
        }

        // Kept as given and possibly null; C3DBarTrial resolves it against the code base and loads
        // the image.
        bgImageUrl = applet.getParameter("BgImage");

        str = applet.getParameter("BgColor");

        if (str != null) {
            // Without '|' the value is a single color; with it, the first two parts are tried as a
            // pair.
            if (str.indexOf('|') == -1) {
                bgTwoColors = false;

                if (ValueParser.isColorSpec(str)) {
                    bgColor1 = ValueParser.parseColor(str);
                }
            } else {
                tokens = new String[6];
                StringTokenizer tok = new StringTokenizer(str, "|");

                for (i = 0; tok.hasMoreTokens() && i < 2; i++) {
                    tokens[i] = tok.nextToken();
                }

                // Two valid colors, e.g. "white|#336699", set both and turn on the two-color
                // background; a valid first part alone gives one color, and an invalid first part
                // changes nothing.
                if (ValueParser.isColorSpec(tokens[0]) && ValueParser.isColorSpec(tokens[1])) {
                    bgTwoColors = true;
                    bgColor1 = ValueParser.parseColor(tokens[0]);
                    bgColor2 = ValueParser.parseColor(tokens[1]);
                } else if (ValueParser.isColorSpec(tokens[0])) {
                    bgTwoColors = false;
                    bgColor1 = ValueParser.parseColor(tokens[0]);
                }
            }
        }

        str = applet.getParameter("ShowTitle");

        if (str != null) {
            showTitle = ValueParser.parseBoolean(str);
        }

        str = applet.getParameter("ShowGrid");

        if (str != null) {
            showGrid = ValueParser.parseBoolean(str);
        }

        str = applet.getParameter("ShowLegend");

        if (str != null) {
            showLegend = ValueParser.parseBoolean(str);
        }

        str = applet.getParameter("ShowXLabels");

        if (str != null) {
            showXLabels = ValueParser.parseBoolean(str);
        }

        str = applet.getParameter("ShowYLabels");

        if (str != null) {
            showYLabels = ValueParser.parseBoolean(str);
        }

        str = applet.getParameter("ShowZLabels");

        if (str != null) {
            showZLabels = ValueParser.parseBoolean(str);
        }

        str = applet.getParameter("BarFrame");

        if (str != null) {
            barFrame = ValueParser.parseBoolean(str);
        }

        str = applet.getParameter("Antialiasing");

        if (str != null) {
            antialiasing = ValueParser.parseBoolean(str);
        }

        str = applet.getParameter("Scale");

        if (ValueParser.isNumber(str)) {
            scale = Double.parseDouble(str);
        }

        // Each Y range value replaces its -1 default only when the text consists of digits, dots
        // and minus signs.
        str = applet.getParameter("YMax");

        if (ValueParser.isNumber(str)) {
            yMax = Double.parseDouble(str);
        }

        str = applet.getParameter("YMin");

        if (ValueParser.isNumber(str)) {
            yMin = Double.parseDouble(str);
        }

        str = applet.getParameter("YIntervals");

        if (ValueParser.isNumber(str)) {
            yIntervals = Double.parseDouble(str);
        }

        str = applet.getParameter("AutoYScale");

        if (str != null) {
            autoYScale = ValueParser.parseBoolean(str);
        }

        str = applet.getParameter("rotateX");

        if (ValueParser.isNumber(str)) {
            // Degrees to radians: rotateX of 30 gives PI * 30 / 180, about 0.5236.
            rotateXRadians = Math.PI *
                    (Double.parseDouble(str) / 180.0);
        }

        str = applet.getParameter("rotateY");

        if (ValueParser.isNumber(str)) {
            rotateYRadians = Math.PI *
                    (Double.parseDouble(str) / 180.0);
        }

        str = applet.getParameter("BarLabelFormat");

        if (str != null) {
            // Case-sensitive, unlike most parameters here: only exact "basic" gives 0.
            barLabelFormat = str.equals("basic") ? 0 : 1;
        }

        str = applet.getParameter("BarLabelFont");

        // A missing or malformed spec keeps the default 10-point plain Arial.
        if (ValueParser.isFontSpec(str)) {
            barLabelFont = ValueParser.parseFont(str);
        }

        str = applet.getParameter("YLabelFormat");

        if (str != null) {
            yLabelFormat = ValueParser.unescapeUnicode(str);
        }

        str = applet.getParameter("XAxisTitle");

        if (str != null) {
            // Axis titles take text|font|color; parts not given stay null and TextLabel
            // substitutes its defaults.
            String[] tok3 = new String[3];
            StringTokenizer tok = new StringTokenizer(str, "|");
            for (i = 0; tok.hasMoreTokens() && i < 3; i++) {
                tok3[i] = tok.nextToken();
            }

            xAxisTitle = new TextLabel(tok3[0], tok3[1], tok3[2]);
        }

        str = applet.getParameter("YAxisTitle");

        if (str != null) {
            String[] tok3 = new String[3];
            StringTokenizer tok = new StringTokenizer(str, "|");
            for (i = 0; tok.hasMoreTokens() && i < 3; i++) {
                tok3[i] = tok.nextToken();
            }

            yAxisTitle = new TextLabel(tok3[0], tok3[1], tok3[2]);
        }

        str = applet.getParameter("ZAxisTitle");

        if (str != null) {
            String[] tok3 = new String[3];
            StringTokenizer tok = new StringTokenizer(str, "|");
            for (i = 0; tok.hasMoreTokens() && i < 3; i++) {
                tok3[i] = tok.nextToken();
            }

            zAxisTitle = new TextLabel(tok3[0], tok3[1], tok3[2]);
        }

        str = applet.getParameter("XLabelFontColor");

        if (str != null) {
            // Label font colors take two parts, font|color, e.g. "Arial,plain,9|gray"; a third
            // part is ignored.
            String[] tok3 = new String[3];
            StringTokenizer tok = new StringTokenizer(str, "|");

            for (i = 0; tok.hasMoreTokens() && i < 2; i++) {
                tok3[i] = tok.nextToken();
            }

            xLabelFontColor = new TextLabel(tok3[0], tok3[1]);
        }

        str = applet.getParameter("YLabelFontColor");

        if (str != null) {
            String[] tok3 = new String[3];

            StringTokenizer tok = new StringTokenizer(str, "|");

            for (i = 0; tok.hasMoreTokens() && i < 2; i++) {
                tok3[i] = tok.nextToken();
            }

            yLabelFontColor = new TextLabel(tok3[0], tok3[1]);
        }

        str = applet.getParameter("ZLabelFontColor");

        if (str != null) {
            String[] tok3 = new String[3];

            StringTokenizer tok = new StringTokenizer(str, "|");

            for (i = 0; tok.hasMoreTokens() && i < 2; i++) {
                tok3[i] = tok.nextToken();
            }

            zLabelFontColor = new TextLabel(tok3[0], tok3[1]);
        }

        str = applet.getParameter("LegendPos");

        // Same x,y form and checks as ChartPos.
        if (ValueParser.isPoint(str)) {
            String[] tok2 = str.split(",", 2);

            legendPos.x = Integer.parseInt(tok2[0].trim());
            legendPos.y = Integer.parseInt(tok2[1].trim());
        }

        str = applet.getParameter("LegendOrientation");

        if (str != null) {
            String str2;
            str2 = str.trim().toLowerCase();

            // Any word other than these two keeps the previous orientation.
            if (str2.equals("vertical")) {
                legendOrientation = 0;
            } else if (str2.equals("horizontal")) {
                legendOrientation = 1;
            }
        }

        str = applet.getParameter("LegendBoxColor");

        if (ValueParser.isColorSpec(str)) {
            legendBoxColor = ValueParser.parseColor(str);
        }

        str = applet.getParameter("LegendFontColor");

        if (str != null) {
            String[] tok3 = new String[3];
            StringTokenizer tok = new StringTokenizer(str, "|");

            for(i = 0; tok.hasMoreTokens() && i < 2; i++) {
                tok3[i] = tok.nextToken();
            }

            legendFontColorLabel = new TextLabel(tok3[0], tok3[1]);
        }

        // Parameter names count from 1, so Series1Color sets seriesColors[0]; a missing or invalid
        // color keeps red.
        for (i = 0; i < seriesCount; i++) {
            str = applet.getParameter("Series" + (i + 1) + "Color");

            if (ValueParser.isColorSpec(str)) {
                seriesColors[i] = ValueParser.parseColor(str);
            }
        }

        // A missing XLabelN gives an empty label.
        for (i = 0; i < elementCount; i++) {
            str = applet.getParameter("XLabel" + (i + 1));

            if (str != null) {
                xLabels[i] = ValueParser.unescapeUnicode(str);
            } else {
                xLabels[i] = "";
            }
        }

        for (i = 0; i < seriesCount; i++) {
            str = applet.getParameter("Series" + (i + 1) + "Label");

            if (str != null) {
                seriesLabels[i] = ValueParser.unescapeUnicode(str);
            } else {
                seriesLabels[i] = "";
            }
        }

        // Each SeriesNData holds numbers separated by spaces or commas; at most elementCount are
        // read and any beyond that are ignored.
        for (i = 0; i < seriesCount; i++) {
            str = applet.getParameter("Series" + (i + 1) + "Data");

            if (str != null) {
                StringTokenizer tok = new StringTokenizer(str, " ,");

                int j;

                for (j = 0; tok.hasMoreTokens() && j < elementCount; j++) {
                    String numStr;
                    numStr = tok.nextToken();

                    // A non-numeric token still uses up its slot, so "5, x, 7" fills 5.0, 0.0 and
                    // 7.0.
                    if (ValueParser.isNumber(numStr)) {
                        if (j < elementCount) {
                            data[i][j] = Double.parseDouble(numStr);
                        }
                    }
                }
            }
        }
    }
}
