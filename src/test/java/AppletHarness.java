import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * Test helper: hosts an applet in a frame, as the applet host does, with a stub that answers
 * getParameter from a map and gives a code base. Only the three test classes use it.
 */
final class AppletHarness implements AppletStub {
    private final Map<String, String> params = new HashMap<>();
    private final URL codeBase;
    private final JFrame frame = new JFrame();

    AppletHarness(URL codeBase, String... pairs) {
        this.codeBase = codeBase;
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
    }

    AppletHarness(String... pairs) throws Exception {
        this(new URL("file:/nonexistent/"), pairs);
    }

    /**
     * Gives the applet its stub and a 400x300 place in a frame that is displayable (shown only
     * when asked), calls init, then waits until the animation thread has made its buffer.
     */
    <T extends Applet> T init(T applet, boolean show) throws Exception {
        applet.setStub(this);
        frame.getContentPane().setLayout(null);
        frame.getContentPane().add(applet);
        applet.setBounds(0, 0, 400, 300);
        frame.setSize(420, 340);
        if (show) {
            frame.setVisible(true);
        } else {
            frame.addNotify();
        }
        applet.init();
        Component chart = applet instanceof C3DBarTrial ? ((C3DBarTrial) applet).chart
                : ((C3DBarDemo) applet).chart;
        for (int i = 0; i < 200 && field(chart, "offscreenImage") == null; i++) {
            Thread.sleep(10);
        }
        return applet;
    }

    /** Paints one frame of the component into a fresh white image. */
    static BufferedImage paint(Component c) {
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        c.paint(g);
        g.dispose();
        return img;
    }

    /** Paints n frames and returns the last. */
    static BufferedImage paint(Component c, int n) {
        BufferedImage img = null;
        for (int i = 0; i < n; i++) {
            img = paint(c);
        }
        return img;
    }

    /** Number of pixels of exactly this colour with x in [fromX, toX). */
    static int count(BufferedImage img, Color color, int fromX, int toX) {
        int n = 0;
        for (int x = Math.max(fromX, 0); x < Math.min(toX, img.getWidth()); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                if ((img.getRGB(x, y) & 0xffffff) == (color.getRGB() & 0xffffff)) {
                    n++;
                }
            }
        }
        return n;
    }

    static int count(BufferedImage img, Color color) {
        return count(img, color, 0, img.getWidth());
    }

    static MouseEvent mouse(Component c, int id, int x, int y, int button, boolean popup) {
        return new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, popup, button);
    }

    static MouseEvent left(Component c, int id, int x, int y) {
        return mouse(c, id, x, y, MouseEvent.BUTTON1, false);
    }

    /**
     * Presses with the popup trigger, as X11 sends it, checks that the menu opened and chooses
     * the item at the given index.
     */
    static void popup(Component chart, int item) throws Exception {
        SwingUtilities.invokeAndWait(() -> ((MouseListener) chart).mousePressed(
                mouse(chart, MouseEvent.MOUSE_PRESSED, 100, 100, MouseEvent.BUTTON3, true)));
        MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
        assertTrue(path.length > 0 && path[0] instanceof JPopupMenu);
        JMenuItem menuItem = (JMenuItem) ((JPopupMenu) path[0]).getComponent(item);
        SwingUtilities.invokeAndWait(() -> {
            menuItem.doClick();
            MenuSelectionManager.defaultManager().clearSelectedPath();
        });
    }

    /** Reads a private field, for state that the panels keep to themselves. */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
