/*
 * Applet entry point: init reads the chart settings from applet parameters, loads an optional
 * background image relative to the code base, then sizes a SurfacePlotPanel to the applet, adds it
 * to the content pane, hands it the settings and starts it.
 */
import java.awt.Dimension;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JApplet;

public class C3DBarTrial extends JApplet {

    private ChartSettings settings = new ChartSettings();
    public SurfacePlotPanel chart = new SurfacePlotPanel();

    public final void init() {
        Dimension size = getSize();

        System.out.println("3D Bar Chart Applet 1.0 (Trial Version)");

        settings.readParameters(this);

        URL codeBase = getCodeBase();
        codeBase.getHost();

        // A failed image load is only printed; bgImage stays unset and the chart is still built.
        try {
            if (settings.bgImageUrl != null) {
                URL url;
                url = new URL(getCodeBase(), settings.bgImageUrl);

                settings.bgImage = ImageIO.read(url);
            }
        } catch (Exception ex) {
            System.out.println("File " + settings.bgImageUrl + " is missing.");
            System.out.println(ex.getMessage());
        }

        chart.setSize(size.width, size.height);

        getContentPane().add(chart, "Center");

        // Settings are handed over after the image load, so the panel receives them with bgImage
        // already filled in when loading succeeded.
        chart.setSettings(settings);

        chart.start();
    }
}
