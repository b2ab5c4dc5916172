/*
 * Drives the demo applet through the harness and checks it by pixel counts and private fields. It
 * covers painting from parameters, the chart-effect codes that set the spin step and replay the
 * entrance, and the animation thread that ends when the chart leaves its container and starts
 * again when the chart is added back. It also covers the popup menu that turns on the navigator.
 * Each test builds its own harness and applet, so no state passes between tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class DemoChartTest {

    /**
     * Flattens the image into its RGB values in row order, so two frames can be compared with
     * Arrays.equals.
     */
    private static int[] pixels(BufferedImage img) {
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    @Test
    public void startsFromParametersWithItsBuiltInData() throws Exception {
        // The series colours are given once by name and once in hex. LegendPos 1000,1000 lies
        // beyond the 400x300 area the harness gives the applet. Green comes only from the Title's
        // colour part, so a green count above zero shows that the title was drawn.
        C3DBarDemo demo = new AppletHarness("nSeries", "2", "nElements", "3",
                "Series1Color", "red", "Series2Color", "#0000ff", "LegendPos", "1000,1000",
                "Title", "Demo|Arial,bold,16|green|20,30", "Subtitle", "Sub", "rotateX", "-25")
                .init(new C3DBarDemo(), false);

        BufferedImage img = AppletHarness.paint(demo.chart);
        assertTrue(AppletHarness.count(img, Color.red) > 100);
        assertTrue(AppletHarness.count(img, Color.blue) > 100);
        assertTrue(AppletHarness.count(img, Color.green) > 0);
        // The Subtitle's missing parts keep their defaults, whatever the Title gave.
        TextLabel subtitle = ((ChartOptions) AppletHarness.field(demo, "options")).subtitle;
        assertEquals(Color.black, subtitle.color);
        assertEquals(new Point(0, 0), subtitle.position);
    }

    @Test
    public void setChEffectSwitchesTheSpinAndReplaysTheEntrance() throws Exception {
        C3DBarDemo demo = new AppletHarness("nSeries", "2", "nElements", "3")
                .init(new C3DBarDemo(), false);
        // Thirty frames let the entrance run its course, and this settled picture is the reference
        // for the checks that follow.
        int[] settled = pixels(AppletHarness.paint(demo.chart, 30));

        // Code 4 is expected to replay the entrance: the next frame differs from the settled one,
        // and thirty more frames return to it pixel for pixel.
        demo.setChEffect(4);
        assertFalse(java.util.Arrays.equals(settled, pixels(AppletHarness.paint(demo.chart))));
        assertArrayEquals(settled, pixels(AppletHarness.paint(demo.chart, 30)));

        demo.setChEffect(1);
        // Code 1 gives a step of -0.025, 2 gives +0.025 and 0 stops the spin.
        assertEquals(-0.025, BarChart3D.getRotationStep(demo.chart), 0.0);
        // An entrance code alone keeps the spin.
        demo.setChEffect(8);
        assertEquals(-0.025, BarChart3D.getRotationStep(demo.chart), 0.0);
        demo.setChEffect(2);
        assertEquals(0.025, BarChart3D.getRotationStep(demo.chart), 0.0);
        demo.setChEffect(0);
        assertEquals(0.0, BarChart3D.getRotationStep(demo.chart), 0.0);
    }

    @Test
    public void removingTheChartEndsItsAnimationAndAddingItBackRestartsIt() throws Exception {
        C3DBarDemo demo = new AppletHarness().init(new C3DBarDemo(), false);
        // The thread is read before the chart is removed, because after it is added back the field
        // is expected to hold a new thread.
        Thread anim = (Thread) AppletHarness.field(demo.chart, "animThread");
        demo.getContentPane().remove(demo.chart);
        // join waits at most two seconds, so a thread that never ends fails the assertion instead
        // of hanging the test.
        anim.join(2000);
        assertFalse(anim.isAlive());
        demo.getContentPane().add(demo.chart);
        assertTrue(((Thread) AppletHarness.field(demo.chart, "animThread")).isAlive());
    }

    @Test
    public void popupTriggerOnPressOpensTheMenuThatShowsTheNavigator() throws Exception {
        // show is true because a JPopupMenu can only be shown over a component that is on screen.
        BarChart3D chart = new AppletHarness().init(new C3DBarDemo(), true).chart;
        int h = chart.getHeight();
        // Item 0 turns the navigator on, and the press at (25, h-15) near the bottom-left corner
        // is then expected to set a step of +0.025.
        AppletHarness.popup(chart, 0);
        chart.mousePressed(AppletHarness.left(chart, MouseEvent.MOUSE_PRESSED, 25, h - 15));
        assertEquals(0.025, BarChart3D.getRotationStep(chart), 0.0);
    }
}
