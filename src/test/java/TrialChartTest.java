/*
 * Tests the trial applet's chart panel and the parsing of its parameters. chart runs the whole
 * applet through the harness and returns its SurfacePlotPanel. settings only gives a fresh applet
 * its stub and reads the parameters into a ChartSettings without init, so parsing can be checked
 * without painting. Mouse input is simulated by calling the panel's listener methods directly.
 * Results are read from pixels, from public fields and, by reflection, from private ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrialChartTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards; it serves as the code
     * base for the background-image test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static SurfacePlotPanel chart(String... params) throws Exception {
        return new AppletHarness(params).init(new C3DBarTrial(), false).chart;
    }

    private static ChartSettings settings(String... params) throws Exception {
        C3DBarTrial applet = new C3DBarTrial();
        // The stub must be in place before readParameters, since Applet.getParameter asks the
        // stub.
        applet.setStub(new AppletHarness(params));
        ChartSettings settings = new ChartSettings();
        settings.readParameters(applet);
        return settings;
    }

    private static String[] labels(SurfacePlotPanel chart) throws Exception {
        // The axis label strings, with index 0 holding the lowest value, as the scale tests read
        // them.
        return (String[]) AppletHarness.field(chart, "valueLabels");
    }

    private static void click(SurfacePlotPanel chart, int x, int y) {
        // A press then a release at the same point, with no drag between.
        chart.mousePressed(AppletHarness.left(chart, MouseEvent.MOUSE_PRESSED, x, y));
        chart.mouseReleased(AppletHarness.left(chart, MouseEvent.MOUSE_RELEASED, x, y));
    }

    private static void drag(SurfacePlotPanel chart, int x, int y, int toX, int toY) {
        chart.mousePressed(AppletHarness.left(chart, MouseEvent.MOUSE_PRESSED, x, y));
        // One drag event jumps straight to the target, so a dragged item is expected to move by
        // the full offset.
        chart.mouseDragged(AppletHarness.left(chart, MouseEvent.MOUSE_DRAGGED, toX, toY));
        chart.mouseReleased(AppletHarness.left(chart, MouseEvent.MOUSE_RELEASED, toX, toY));
    }

    /** Height of the yellow value box, 0 when no label is shown. */
    private static int labelHeight(BufferedImage img) {
        // Scans every pixel for pure yellow and keeps the first and last rows it appears in;
        // bottom stays -1 when there is none.
        int top = Integer.MAX_VALUE, bottom = -1;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if ((img.getRGB(x, y) & 0xffffff) == 0xffff00) {
                    top = Math.min(top, y);
                    bottom = y;
                }
            }
        }
        // Yellow found in rows 140 through 152 gives 13.
        return bottom < 0 ? 0 : bottom - top + 1;
    }

    @Test
    public void startsFromParametersAndDrawsEachSeries() throws Exception {
        SurfacePlotPanel chart = chart("nSeries", "2", "nElements", "3",
                "Series1Data", "10 20 30", "Series2Data", "15,25,35",
                "Series1Color", "red", "Series2Color", "#0000ff",
                "ShowLegend", "false", "rotateX", "-25");

        // columns follows nElements and rows follows nSeries.
        assertEquals(3, chart.columns);
        assertEquals(2, chart.rows);
        BufferedImage img = AppletHarness.paint(chart);
        assertTrue(AppletHarness.count(img, Color.red) > 100);
        assertTrue(AppletHarness.count(img, Color.blue) > 100);
    }

    @Test
    public void valueAxisIsScaledAutomaticallyOrFromTheParameters() throws Exception {
        // For 347 and -23 the automatic scale is expected to run from -100 to 400 in steps of 50,
        // which is eleven labels.
        String[] auto = labels(chart("nElements", "2", "Series1Data", "347 -23"));
        assertEquals(11, auto.length);
        assertEquals("-100", auto[0]);
        assertEquals("-50", auto[1]);
        assertEquals("400", auto[10]);

        // AutoYScale wins over a fixed range.
        assertEquals("400", labels(chart("Series1Data", "347", "YMax", "95",
                "YMin", "0", "AutoYScale", "true"))[10]);

        // 0 to 95 by 20 is no whole number of steps, so the top is raised to 100.
        assertArrayEquals(new String[] {"0", "20", "40", "60", "80", "100"},
                labels(chart("Series1Data", "347", "YMax", "95", "YMin", "0", "YIntervals", "20")));

        // A fixed range without a step is cut into ten.
        String[] tens = labels(chart("Series1Data", "347", "YMax", "200", "YMin", "100"));
        // From 100 to 200 in ten parts the step is 10, so the second label is 110.
        assertEquals(11, tens.length);
        assertEquals("110", tens[1]);
    }

    @Test
    public void labelFormatThatDecimalFormatRejectsFallsBackToPlainNumbers() throws Exception {
        // DecimalFormat rejects a pattern with two decimal points, so the labels are plain double
        // text such as "0.0" and "40.0".
        String[] plain = labels(chart("Series1Data", "40", "YLabelFormat", "0.0.0"));
        assertEquals("0.0", plain[0]);
        assertEquals("40.0", plain[10]);
        // The doubled backslash keeps the escape in the runtime string, and the chart is expected
        // to expand it before building the pattern, giving "$40".
        assertEquals("$40", labels(chart("Series1Data", "40", "YLabelFormat", "\\u0024#"))[10]);
    }

    @Test
    public void dataAndTitlesAreParsedFromTheirParameters() throws Exception {
        // Series1Data mixes commas and spaces and holds one entry that is not a number.
        // Series2Data gives fewer values than nElements.
        ChartSettings s = settings("nSeries", "2", "nElements", "4",
                "Series1Data", "3, 5 x 7 9", "Series2Data", "-1.5",
                "Title", "Sales|Arial,bold,16|blue|10, 20",
                "Subtitle", "Sub|no font|nocolour|here",
                "XAxisTitle", "Quarter", "Series1Color", "purple", "Series2Color", "#00FF00");

        // The entry that is not a number becomes 0, missing values are padded with 0 and values
        // beyond nElements are dropped.
        assertArrayEquals(new double[] {3, 5, 0, 7}, s.data[0], 0.0);
        assertArrayEquals(new double[] {-1.5, 0, 0, 0}, s.data[1], 0.0);
        assertEquals("Sales", s.titleLabel.text);
        // The four |-separated parts of a label are text, font, colour and position.
        assertEquals(new Font("Arial", Font.BOLD, 16), s.titleLabel.font);
        assertEquals(Color.blue, s.titleLabel.color);
        assertEquals(new Point(10, 20), s.titleLabel.position);
        // Parts that fail their checks keep the label's defaults.
        assertEquals(new Font("Arial", Font.PLAIN, 12), s.subtitleLabel.font);
        assertEquals(Color.black, s.subtitleLabel.color);
        assertEquals(new Point(0, 0), s.subtitleLabel.position);
        assertEquals("Quarter", s.xAxisTitle.text);
        // "purple" fails the colour check, so series 1 keeps its red default, while #00FF00 gives
        // green.
        assertEquals(Color.red, s.seriesColors[0]);
        assertEquals(Color.green, s.seriesColors[1]);

        // A Subtitle of text alone keeps the defaults, whatever parts the Title gave.
        s = settings("Title", "Sales|Arial,bold,16|blue|10,20", "Subtitle", "Sub");
        assertEquals(new Font("Arial", Font.PLAIN, 12), s.subtitleLabel.font);
        assertEquals(Color.black, s.subtitleLabel.color);
        assertEquals(new Point(0, 0), s.subtitleLabel.position);
    }

    @Test
    public void rotateYTurnsTheChartByItsDegrees() throws Exception {
        // One bar of value 10, turned 90 degrees.
        SurfacePlotPanel chart = chart("nElements", "1", "Series1Data", "10", "rotateY", "90");
        AppletHarness.paint(chart);
        // The bar's corner (0.6, -1, 0.3) turned a quarter about the vertical axis.
        double[] corner = ((PlotElement[]) AppletHarness.field(chart, "elements"))[0].projected[0];
        // A quarter turn about the vertical axis takes (x, z) = (0.6, 0.3) to (0.3, -0.6).
        assertEquals(0.3, corner[0], 1e-9);
        assertEquals(-0.6, corner[2], 1e-9);
    }

    @Test
    public void settingsAppliedAgainKeepTheWallsAroundTheBars() throws Exception {
        SurfacePlotPanel chart = chart("Series1Data", "10 20");
        // Applying the panel's own settings again must not shift the side walls: vertex 0 stays at
        // z 0.5 and vertex 4 at z -0.55.
        chart.setSettings(chart.settings);
        double[][] side = (double[][]) AppletHarness.field(chart, "sideVertices");
        assertEquals(0.5, side[0][2], 1e-9);
        assertEquals(-0.55, side[4][2], 1e-9);
    }

    @Test
    public void countsColoursAndEffectsFollowTheirRules() throws Exception {
        // Negative counts are replaced: nSeries -3 is read as 1 series and nElements -1 as 2
        // elements.
        ChartSettings s = settings("nSeries", "-3", "nElements", "-1",
                "BgColor", "yellow", "ChartEffect", "rotateleft|Growing|falling",
                "TitleEffect", "FadeInFromLeft", "WallColor", "NoFill");
        assertEquals(1, s.seriesCount);
        assertEquals(2, s.elementCount);
        assertFalse(s.bgTwoColors);
        assertEquals(Color.yellow, s.bgColor1);
        // The |-separated effect names combine into one flags value, 5 here. FadeInFromLeft is
        // read as 3, and the unknown name "sideways" below gives 0.
        assertEquals(5, s.effectFlags);
        assertEquals(3, s.titleEffect);
        // NoFill turns wall filling off, whereas a colour such as blue sets wallColor.
        assertFalse(s.wallFilled);

        s = settings("BgColor", "red|#0000ff", "TitleEffect", "sideways", "WallColor", "blue");
        assertTrue(s.bgTwoColors);
        assertEquals(Color.red, s.bgColor1);
        assertEquals(Color.blue, s.bgColor2);
        assertEquals(0, s.titleEffect);
        assertEquals(Color.blue, s.wallColor);

        // A second colour that fails its check leaves a single-colour background of red.
        s = settings("BgColor", "red|bad");
        assertFalse(s.bgTwoColors);
        assertEquals(Color.red, s.bgColor1);

        // A bad first colour gives a white background. "Red" with a capital fails the colour
        // check, so the legend box keeps yellow.
        s = settings("BgColor", "bad|red", "LegendBoxColor", "Red");
        assertEquals(Color.white, s.bgColor1);
        assertEquals(Color.yellow, s.legendBoxColor);
    }

    @Test
    public void twoColourBackgroundIsPaintedAsAGradient() throws Exception {
        BufferedImage img = AppletHarness.paint(chart("BgColor", "white|blue",
                "ShowLegend", "false"));
        // The top row has the first colour exactly; at y 295 of 300 the second colour is expected
        // to dominate.
        assertEquals(0xffffff, img.getRGB(5, 0) & 0xffffff);
        Color bottom = new Color(img.getRGB(5, 295));
        assertTrue(bottom.getBlue() > 240 && bottom.getRed() < 20);
    }

    @Test
    public void backgroundImageBesideTheCodeBaseIsDrawnAndAMissingOneIsLogged() throws Exception {
        // An 8x8 magenta PNG is written into the temporary folder, whose URL becomes the code base
        // that BgImage is resolved against.
        BufferedImage bg = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics g = bg.createGraphics();
        g.setColor(Color.magenta);
        g.fillRect(0, 0, 8, 8);
        ImageIO.write(bg, "png", new File(folder.getRoot(), "bg.png"));
        URL codeBase = folder.getRoot().toURI().toURL();

        C3DBarTrial applet = new AppletHarness(codeBase, "BgImage", "bg.png")
                .init(new C3DBarTrial(), false);
        // At (5, 150) the background image is expected to show through as magenta.
        assertEquals(Color.magenta.getRGB(), AppletHarness.paint(applet.chart).getRGB(5, 150));

        // System.out is redirected only while the applet initialises. The finally block restores
        // it, so a failing init cannot leave output captured for later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            applet = new AppletHarness(codeBase, "BgImage", "gone.png")
                    .init(new C3DBarTrial(), false);
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains("File gone.png is missing."));
        // With the file missing, the same point stays white.
        assertEquals(Color.white.getRGB(), AppletHarness.paint(applet.chart).getRGB(5, 150));
    }

    @Test
    public void pressOnABarRaisesItAndShowsItsValue() throws Exception {
        // One bar of 100 at Scale 50; the click at the centre of the 400x300 area is expected to
        // land on it.
        String[] params = {"nElements", "1", "Series1Data", "100", "ShowLegend", "false", "Scale", "50",
                "rotateX", "-25"};
        SurfacePlotPanel chart = chart(params);
        AppletHarness.paint(chart);
        click(chart, 200, 150);
        // For four frames after the click the bar rises with no label. The fifth frame shows the
        // label, and three more leave its height unchanged.
        assertEquals(0, labelHeight(AppletHarness.paint(chart, 4)));
        int basic = labelHeight(AppletHarness.paint(chart));
        assertTrue(basic > 0);
        assertEquals(basic, labelHeight(AppletHarness.paint(chart, 3)));

        // A second click on the same bar hides the label again within five frames.
        click(chart, 200, 150);
        assertEquals(0, labelHeight(AppletHarness.paint(chart, 5)));

        // copyOf adds two null slots, which are filled with the BarLabelFormat pair, so every
        // other parameter stays the same.
        String[] full = java.util.Arrays.copyOf(params, params.length + 2);
        full[params.length] = "BarLabelFormat";
        full[params.length + 1] = "full";
        chart = chart(full);
        AppletHarness.paint(chart);
        click(chart, 200, 150);
        // Series, category and value stack in three lines.
        assertTrue(labelHeight(AppletHarness.paint(chart, 5)) > 2 * basic);
    }

    @Test
    public void legendSwatchRaisesItsSeriesAndTitlesAndLegendAreDragged() throws Exception {
        SurfacePlotPanel chart = chart("nSeries", "2", "nElements", "2",
                "Series1Data", "10 20", "Series2Data", "30 40", "LegendPos", "300,200",
                "LegendBoxColor", "cyan", "Title", "Title|Arial,bold,16|black|20,30",
                "Subtitle", "Sub|Arial,plain,12|black|20,60");
        AppletHarness.paint(chart);
        FontMetrics fm = chart.getFontMetrics(new Font("Arial", Font.PLAIN, 12));
        // line is the row height of 12-point Arial. A click one line right of LegendPos and two
        // lines below it is expected to land on the second series' swatch.
        int line = fm.getMaxAscent() + fm.getMaxDescent();

        click(chart, 300 + line, 200 + 2 * line);
        AppletHarness.paint(chart, 5);
        PlotElement[] bars = (PlotElement[]) AppletHarness.field(chart, "elements");
        // Elements are expected in series order, two per series, so indices 2 and 3 are the second
        // series.
        assertFalse(bars[0].showLabel || bars[1].showLabel);
        assertTrue(bars[2].showLabel && bars[3].showLabel);

        // Each drag starts just inside a title or the legend and moves by (30, 10), (10, 20) and
        // (-50, -50); each stored position moves by the same amount.
        drag(chart, 22, 28, 52, 38);
        assertEquals(new Point(50, 40), chart.settings.titleLabel.position);
        drag(chart, 22, 58, 32, 78);
        assertEquals(new Point(30, 80), chart.settings.subtitleLabel.position);
        drag(chart, 302, 202, 252, 152);
        assertEquals(new Point(250, 150), chart.settings.legendPos);
    }

    @Test
    public void popupTriggerOnPressOpensTheMenuThatShowsTheNavigator() throws Exception {
        SurfacePlotPanel chart = new AppletHarness("Series1Data", "10 20")
                .init(new C3DBarTrial(), true).chart;
        int h = chart.getHeight();
        // Before the menu is used, a click in the bottom-left navigator area leaves the view
        // unchanged.
        click(chart, 25, h - 15);
        assertEquals(0.0, chart.viewShift, 0.0);

        AppletHarness.popup(chart, 0);
        // With the navigator on, points around (15, h-15) act as arrows. Right and left change
        // viewShift by 0.025, up raises viewTilt by 0.05 and down lowers it again, and the centre
        // is expected to bring viewShift back to 0.
        click(chart, 25, h - 15);
        assertEquals(0.025, chart.viewShift, 0.0);
        click(chart, 5, h - 15);
        assertEquals(-0.025, chart.viewShift, 0.0);
        click(chart, 15, h - 25);
        assertEquals(0.05, chart.viewTilt, 1e-9);
        click(chart, 15, h - 5);
        assertEquals(0.0, chart.viewTilt, 1e-9);
        click(chart, 15, h - 15);
        assertEquals(0.0, chart.viewShift, 0.0);

        // Item 1 is expected to hide the navigator, so the same click no longer moves the view.
        AppletHarness.popup(chart, 1);
        click(chart, 25, h - 15);
        assertEquals(0.0, chart.viewShift, 0.0);
    }
}
