/*
 * Paints a Showtitle component directly, frame after frame, into 640x100 images. It then counts
 * non-white and blue pixels in bands of x to check the entrance effects, the shadow and the
 * stop/start thread handling. Each effect method is expected to restart the animation from its
 * first frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import org.junit.Test;

public class ShowtitleTest {

    /**
     * Painting carries the animation forward, so successive calls on the same title continue from
     * where the last one stopped.
     */
    private static BufferedImage frame(Showtitle title, int n) {
        title.setSize(640, 100);
        return AppletHarness.paint(title, n);
    }

    /** Pixels that are not white, with x in [fromX, toX). */
    private static int ink(BufferedImage img, int fromX, int toX) {
        // Band area less its white pixels; for x from 0 to 135 on a 100-pixel height that is 13500
        // minus the white count.
        return (toX - fromX) * img.getHeight() - AppletHarness.count(img, Color.white, fromX, toX);
    }

    @Test
    public void titleFadesInAndEachEffectRestartsItsAnimation() {
        Showtitle title = new Showtitle();
        // The first frame is blank, which is how the fade-in is seen. After 52 frames in all, the
        // blue text lies within x 140..460 and nothing is drawn outside 135..480.
        assertEquals(0, ink(frame(title, 1), 0, 640));
        BufferedImage rest = frame(title, 51);
        assertTrue(AppletHarness.count(rest, Color.blue, 140, 460) > 500);
        assertEquals(0, ink(rest, 0, 135) + ink(rest, 480, 640));

        title.fadein();
        assertEquals(0, ink(frame(title, 1), 0, 640));

        // The sliding effects begin at the edge, so blue already shows in the left band for
        // fromleft and in the right band for fromright.
        title.fromleft();
        assertTrue(AppletHarness.count(frame(title, 1), Color.blue, 0, 135) > 0);
        title.fromright();
        assertTrue(AppletHarness.count(frame(title, 1), Color.blue, 480, 640) > 0);

        // The combined effects start blank like a fade and show ink on their starting side after
        // ten frames.
        title.fadeinfromleft();
        assertEquals(0, ink(frame(title, 1), 0, 640));
        assertTrue(ink(frame(title, 10), 0, 135) > 0);
        title.fadeinfromright();
        assertEquals(0, ink(frame(title, 1), 0, 640));
        assertTrue(ink(frame(title, 10), 480, 640) > 0);
    }

    @Test
    public void stopThenStartLeavesOneAnimationThread() throws Exception {
        Showtitle title = new Showtitle();
        JFrame frame = new JFrame();
        frame.add(title);
        title.setSize(640, 100);
        // addNotify makes the frame displayable without putting it on screen.
        frame.addNotify();
        title.start();
        Thread first = (Thread) AppletHarness.field(title, "thread");
        title.stop();
        title.start();
        AppletHarness.paint(title, 3);
        // After stop and start, the first thread is expected to end within two seconds, leaving
        // only the new one.
        first.join(2000);
        assertFalse(first.isAlive());
        title.stop();
    }

    @Test
    public void titleShadowCanBeTurnedOff() {
        Showtitle title = new Showtitle();
        // By 52 frames the settled title shows its gray shadow; with titleShadow(false) not even
        // the first frame has gray.
        assertTrue(AppletHarness.count(frame(title, 52), Color.gray) > 0);
        title.titleShadow(false);
        assertEquals(0, AppletHarness.count(frame(title, 1), Color.gray));
    }
}
