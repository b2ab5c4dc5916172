/*
 * Collects the chart's settings, each field starting at a default, and overwrites them from the
 * applet's parameters in loadParameters, which C3DBarDemo.init calls before handing the object to
 * the chart through setSettings. Parameters arrive as strings: ValueParser checks and converts
 * numbers, points, colours, fonts and booleans, and several parameters pack '|'-separated parts
 * that feed TextLabel constructors. nSeries and nElements must be read first, because
 * allocateArrays sizes the label arrays from them and the final loops of loadParameters index
 * those arrays. A parameter that is absent or fails its check leaves the field as it was.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.util.StringTokenizer;

final class ChartOptions
{
  /**
   * Filled from the "ChartPos" parameter given as "x,y"; getChartPos returns this same Point
   * object, so a caller that changes it changes these options.
   */
  private Point chartPos = new Point(0, 0);
  public boolean enabled = true; // if the chart is enabled
  /**
   * Sum of ValueParser.parseEffect over at most two '|'-separated ChartEffect tokens; it starts at
   * 0, so after one load it holds just those tokens.
   */
  public int effectFlags = 0; // flags for text effects control
  public boolean showGrid = true; // show 3D grid
  public boolean showDataLabels = true; // show the data labels
  public boolean showLegend = true; // show series legend
  public boolean showBars = true; // show the bars
  public boolean showAxes = true; // show axes
  public boolean showFloor = true;
  public TextLabel title = new TextLabel(); // chart title parameters
  public TextLabel subtitle = new TextLabel(); // chart subtitle parameters
  public boolean titleShadow = false;
  public int titleEffect = 0; // title text effect code
  public boolean wallFilled = true; // if the wall is filled with color
  public Color wallColor = new Color(200, 200, 200);
  public int legendOrientation = 0; // legend orientation (0-vertical, 1-horizontal)
  public Point legendPos = new Point(0, 0);
  public Color legendBoxColor = Color.yellow;
  public TextLabel legendFont = new TextLabel(); // legend font family, size, color
  public String yLabelFormat = "############"; // the format mask for Y axis labels
  public String xLabels[];
  public String seriesLabels[];
  public int barLabelFormat = 0;
  public Font barLabelFont = new Font("Arial", Font.PLAIN, 10);
  public boolean barFrame = false;
  public boolean antialiasing = false;
  public TextLabel xAxisTitle = new TextLabel(); // parameters of the X-axis title
  public TextLabel yAxisTitle = new TextLabel(); // parameters of the Y-axis title
  public TextLabel zAxisTitle = new TextLabel(); // parameters of the Z-axis title
  public TextLabel xLabelFontColor = new TextLabel();
  public TextLabel yLabelFontColor = new TextLabel();
  public TextLabel zLabelFontColor = new TextLabel();
  public double scale = 100.0;
  public int nElements = 2; // number of data elements (values for each series)
  public int nSeries = 1; // number of series
  public Color bgColor = Color.white;
  public Color bgColor2 = Color.white;
  public boolean gradientBackground = false;
  public String bgImageUrl;
  public Image bgImage;
  public boolean autoYScale = false;
  /**
   * These stay at -1.0 unless YMax, YMin or YIntervals is present and passes ValueParser.isNumber.
   */
  public double yMax = -1.0; // maximum Y value
  public double yMin = -1.0; // minimum Y value
  public double yIntervals = -1.0; // Y axis scale division
  /**
   * Held in radians; loadParameters converts the rotateX and rotateY parameters from degrees.
   */
  public double rotateX = 0.0;
  public double rotateY = 0.0;
  /**
   * Allocated with MAX_SERIES (5) slots whatever nSeries is; only the first nSeries slots get a
   * default colour, and the rest stay null.
   */
  public Color seriesColors[];
  final String VERSION = "3D Bar Chart Demo Version 1.0";

  /**
   * Replaces all three arrays, so any labels or colours set earlier are dropped; every element
   * slot gets an empty string and every series slot red plus an empty label.
   */
  private void allocateArrays(){
    xLabels = new String[nElements];
    seriesLabels = new String[nSeries];
    seriesColors = new Color[ChartOptions.MAX_SERIES];
    for (int i = 0; i < nElements; i++){
      xLabels[i] = new String();
    }
    for (int i = 0; i < nSeries; i++){
      seriesColors[i] = Color.red;
      seriesLabels[i] = new String();
    }
  }

  public final Point getChartPos(){ return chartPos; } // get current chart position

  /**
   * Reads each parameter by name in a fixed order; most blocks run only when getParameter returns
   * a value, so omitted parameters keep their defaults.
   */
  public final void loadParameters(C3DBarDemo applet){
    String s;
    // Scratch token slots; only the ChartEffect loop uses this first array, and the later blocks
    // replace it before use.
    String ts[] = new String[6];
    if (ValueParser.isNumber(s = applet.getParameter("nSeries"))){
      nSeries = Integer.parseInt(s);
      // A negative count falls back to 1; zero is kept and gives empty series arrays, so the
      // series loops below do nothing.
      if (nSeries < 0) nSeries = 1;
    }
    if (ValueParser.isNumber(s = applet.getParameter("nElements"))){
      nElements = Integer.parseInt(s);
      if (nElements < 0) nElements = 2;
    }
    allocateArrays(); // once we read the number of elements and series
    if (ValueParser.isPoint(s = applet.getParameter("ChartPos"))){
      // Limit 2 splits at the first comma only; for " 10 , 20" the trimmed parts give x=10 and
      // y=20.
      String sx[] = s.split(",", 2);
      chartPos.x = Integer.parseInt(sx[0].trim());
      chartPos.y = Integer.parseInt(sx[1].trim());
    }
    if ((s = applet.getParameter("ChartEffect")) != null){
      StringTokenizer st = new StringTokenizer(s, "|");
      // At most two tokens count; for "a|b|c" only a and b are added to effectFlags.
      for (int i = 0; st.hasMoreTokens() && (i < 2); i++){
        ts[i] = st.nextToken();
        effectFlags+=ValueParser.parseEffect(ts[i]);
      }
    }
    if ((s = applet.getParameter("WallColor")) != null){
      s = s.trim().toLowerCase();
      // Matched after trimming and lowercasing, so "NoFill" also clears wallFilled; any other
      // value must pass isColorSpec to change wallColor.
      if (s.equals("nofill")) wallFilled = false;
      else
      if (ValueParser.isColorSpec(s)) wallColor = ValueParser.parseColor(s);
    }
    if ((s = applet.getParameter("TitleShadow")) != null){
      titleShadow = ValueParser.parseBoolean(s);
    }
    if ((s = applet.getParameter("Title")) != null){
      // A fresh array here, for the subtitle and for the colours, passes missing parts as null.
      ts = new String[6];
      StringTokenizer st = new StringTokenizer(s, "|"); 
      for (int i = 0; st.hasMoreTokens() && (i < 4); i++)
        ts[i] = st.nextToken();
      title = new TextLabel(ts[0], ts[1], ts[2], ts[3]);
    }
    if ((s = applet.getParameter("Subtitle")) != null){
      ts = new String[6];
      StringTokenizer st = new StringTokenizer(s, "|");
      for (int i = 0; st.hasMoreTokens() && (i < 4); i++)
        ts[i] = st.nextToken();
      subtitle = new TextLabel(ts[0], ts[1], ts[2], ts[3]);
    }
    if ((s = applet.getParameter("TitleEffect")) != null){
      s = s.trim().toLowerCase();
      // The codes combine as bits: fade-in is 1, from-left 2, from-right 4, so "fadeinfromleft" is
      // 1+2=3 and "fadeinfromright" is 1+4=5; an unknown word leaves titleEffect unchanged.
      if (s.equals("fadein")) titleEffect = 1;
      else
      if (s.equals("fromleft")) titleEffect = 2;
      else
      if (s.equals("fromright")) titleEffect = 4;
      else
      if (s.equals("fadeinfromleft")) titleEffect = 3;
      else
      if (s.equals("fadeinfromright")) titleEffect = 5;
    }
    // Null when BgImage is absent; init tests for null before it reads the image relative to the
    // code base.
    bgImageUrl = applet.getParameter("BgImage");
    if ((s = applet.getParameter("BgColor")) != null){
      // With a '|', two valid colours such as "white|blue" turn on the gradient from the first to
      // the second; if only the first is valid the background is a plain colour; if the first
      // fails, nothing changes.
      if (s.indexOf('|') != -1){
        ts = new String[6];
        StringTokenizer st = new StringTokenizer(s, "|");
        for (int i = 0; st.hasMoreTokens() && (i < 2); i++)
          ts[i] = st.nextToken();
        if (ValueParser.isColorSpec(ts[0]) && ValueParser.isColorSpec(ts[1])){
          gradientBackground = true;
          bgColor = ValueParser.parseColor(ts[0]);
          bgColor2 = ValueParser.parseColor(ts[1]);
        } else
        if (ValueParser.isColorSpec(ts[0])){
          gradientBackground = false;
          bgColor = ValueParser.parseColor(ts[0]);
        }
      } else {
        gradientBackground = false;
        if (ValueParser.isColorSpec(s)) bgColor = ValueParser.parseColor(s);
      }
    }
    if ((s = applet.getParameter("BarFrame")) != null){
      barFrame = ValueParser.parseBoolean(s);
    }
    if ((s = applet.getParameter("Antialiasing")) != null){
      antialiasing = ValueParser.parseBoolean(s);
    }
    if (ValueParser.isNumber(s = applet.getParameter("Scale"))){
      scale = Double.parseDouble(s);
    }
    if (ValueParser.isNumber(s = applet.getParameter("YMax"))){
      yMax = Double.parseDouble(s);
    }
    if (ValueParser.isNumber(s = applet.getParameter("YMin"))){
      yMin = Double.parseDouble(s);
    }
    if (ValueParser.isNumber(s = applet.getParameter("YIntervals"))){
      yIntervals = Double.parseDouble(s);
    }
    if ((s = applet.getParameter("AutoYScale")) != null){
      autoYScale = ValueParser.parseBoolean(s);
    }
    if (ValueParser.isNumber(s = applet.getParameter("rotateX"))){
      // Degrees to radians, for example 90 gives PI*0.5, about 1.5708.
      rotateX = Math.PI * ((Double.parseDouble(s) / 180.0));
    }
    if (ValueParser.isNumber(s = applet.getParameter("rotateY"))){
      rotateY = Math.PI * ((Double.parseDouble(s) / 180.0));
    }
    if ((s = applet.getParameter("BarLabelFormat")) != null){
      // Only the exact, case-sensitive string "basic" gives 0; any other value, including "Basic",
      // gives 1.
      barLabelFormat = s.equals("basic") ? 0 : 1;
    }
    if (ValueParser.isFontSpec(s = applet.getParameter("BarLabelFont"))){
      barLabelFont = ValueParser.parseFont(s);
    }
    if ((s = applet.getParameter("YLabelFormat")) != null){
      // Stored after unescapeUnicode, as are the X labels and series labels below.
      yLabelFormat = ValueParser.unescapeUnicode(s);
    }
    if ((s = applet.getParameter("XAxisTitle")) != null){
      String sx[] = new String[3];
      StringTokenizer st = new StringTokenizer(s, "|");
      for (int i = 0; st.hasMoreTokens() && (i < 3); i++)
        sx[i] = st.nextToken();
      // Up to three '|'-separated parts reach the constructor, and missing trailing parts are
      // passed as null.
      xAxisTitle = new TextLabel(sx[0], sx[1], sx[2]);
    }
    if ((s = applet.getParameter("YAxisTitle")) != null){
      String sx[] = new String[3];
      StringTokenizer st = new StringTokenizer(s, "|");
      for (int i = 0; st.hasMoreTokens() && (i < 3); i++)
        sx[i] = st.nextToken();
      yAxisTitle = new TextLabel(sx[0], sx[1], sx[2]);
    }
    if ((s = applet.getParameter("ZAxisTitle")) != null){
      String sx[] = new String[3];
      StringTokenizer st = new StringTokenizer(s, "|");
      for (int i = 0; st.hasMoreTokens() && (i < 3); i++)
        sx[i] = st.nextToken();
      zAxisTitle = new TextLabel(sx[0], sx[1], sx[2]);
    }
    if ((s = applet.getParameter("XLabelFontColor")) != null){
      String sx[] = new String[3];
      StringTokenizer st = new StringTokenizer(s, "|");
      // Only two parts are read for each label colour parameter, so the third array slot stays
      // null and unused.
      for (int i = 0; st.hasMoreTokens() && (i < 2); i++)
        sx[i] = st.nextToken();
      xLabelFontColor = new TextLabel(sx[0], sx[1]);
    }
    if ((s = applet.getParameter("YLabelFontColor")) != null){
      String sx[] = new String[3];
      StringTokenizer st = new StringTokenizer(s, "|");
      for (int i = 0; st.hasMoreTokens() && (i < 2); i++)
        sx[i] = st.nextToken();
      yLabelFontColor = new TextLabel(sx[0], sx[1]);
    }
    if ((s = applet.getParameter("ZLabelFontColor")) != null){
      String sx[] = new String[3];
      StringTokenizer st = new StringTokenizer(s, "|");
      for (int i = 0; st.hasMoreTokens() && (i < 2); i++)
        sx[i] = st.nextToken();
      zLabelFontColor = new TextLabel(sx[0], sx[1]);
    }
    if (ValueParser.isPoint(s = applet.getParameter("LegendPos"))){
      String sx[] = s.split(",", 2);
      legendPos.x = Integer.parseInt(sx[0].trim());
      legendPos.y = Integer.parseInt(sx[1].trim());
    }
    if ((s = applet.getParameter("LegendOrientation")) != null){
      s = s.trim().toLowerCase();
      // Any other value leaves legendOrientation unchanged.
      if (s.equals("vertical")) legendOrientation = 0;
      else
      if (s.equals("horizontal")) legendOrientation = 1;
    }
    if (ValueParser.isColorSpec(s = applet.getParameter("LegendBoxColor"))){
      legendBoxColor = ValueParser.parseColor(s);
    }
    if ((s = applet.getParameter("LegendFontColor")) != null){
      String sx[] = new String[3];
      StringTokenizer st = new StringTokenizer(s, "|");
      for (int i = 0; st.hasMoreTokens() && (i < 2); i++)
        sx[i] = st.nextToken();
      legendFont = new TextLabel(sx[0], sx[1]);
    }
    for (int i = 0; i < this.nSeries; i++){
      // Parameter names count from 1, so slot 0 reads "Series1Color"; an absent or invalid colour
      // keeps the red set in allocateArrays.
      if (ValueParser.isColorSpec(s = applet.getParameter("Series" + (i + 1) + "Color"))){
        seriesColors[i] = ValueParser.parseColor(s);
      }
    }
    for (int i = 0; i < this.nElements; i++){
      if ((s = applet.getParameter("XLabel" + (i + 1))) != null){
        xLabels[i] = ValueParser.unescapeUnicode(s);
      } else xLabels[i] = "";
    }
    for (int i = 0; i < nSeries; i++){
      if ((s = applet.getParameter("Series" + (i + 1) + "Label")) != null){
        seriesLabels[i] = ValueParser.unescapeUnicode(s);
      } else seriesLabels[i] = "";
    }
  }

  /**
   * Fixes the length of seriesColors in allocateArrays.
   */
  private final static int MAX_SERIES = 5;

}
