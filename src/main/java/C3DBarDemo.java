import java.awt.BorderLayout;
import java.awt.Dimension;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JApplet;

public class C3DBarDemo extends JApplet
{

  private ChartOptions options=new ChartOptions();
  public BarChart3D chart=new BarChart3D();

/** Applet init() function. Called after the applet is loaded. */
  public final void init(){
    Dimension dim=getSize();
    System.out.println(options.VERSION);
    // Parameters must be loaded first, because they supply the background image path used below.
    options.loadParameters(this);
    try{
      if(options.bgImageUrl!=null){ // an image file supplied?
        // The path is resolved against the applet's code base. Any failure is only logged, and the
        // chart then runs without a background image.
        URL url=new URL(getCodeBase(), options.bgImageUrl);
        options.bgImage=ImageIO.read(url);
      }
    } catch(Exception e){
      System.out.println("File "+options.bgImageUrl+" is missing.");
      System.out.println(e.getMessage());
    }
    chart.setSize(dim.width, dim.height);
    getContentPane().add(chart,BorderLayout.CENTER );
    chart.setSettings(options);
    chart.start();
  }

 /** Prints the given effect value and passes it to the chart. */
  public void setChEffect(int n){
    System.out.println(n);
    chart.setViewFlags(n);
  }

}
