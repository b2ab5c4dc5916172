/*
 * Draws an animated 3D bar chart of the fixed barValues table in a Swing panel and lets the mouse
 * drive it. setSettings copies a ChartOptions into fields, derives the value scale and tick
 * labels, and builds world vertices for the bars, the floor, side and back walls and the axis text
 * points, wrapping each set in a BarSeries. A background thread repeatedly requests a repaint,
 * waits until paint has run and sleeps frameDelay milliseconds. Each paint spins and projects
 * every BarSeries, sorts them by distance and draws walls, bars, axis text, legend, titles and
 * navigator into an offscreen image. The mouse handlers test the hit regions that drawing leaves
 * behind.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;
import java.util.Arrays;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * World coordinates put the chart box at x and y from -1 to 1 and z from -depthRatio / 2 to
 * depthRatio / 2. addNotify starts the thread only once settings is set, and every draw step reads
 * arrays that setSettings builds, so setSettings has to come first.
 */
public final class BarChart3D extends JPanel
  implements Runnable, ActionListener, MouseListener, MouseMotionListener {

  /**
   * One BarSeries per bar, at index r * columns + c like barValues[r][c]; cellVisible, cellFaces
   * and cellVerts use the same order.
   */
  private BarSeries cells[];
  /**
   * Slot 0 is the floor, 1 the side wall at x = -1 and 2 the back wall; drawScene and the label
   * drawers depend on this order.
   */
  private BarSeries axisPanels[];
  /**
   * Carriers for xAxisVerts, valueAxisVerts and depthAxisVerts; they are only projected, to give
   * the screen points for grid lines and axis text.
   */
  private BarSeries xLabelPanel, valueLabelPanel, depthLabelPanel;

  /**
   * The value range mapped onto y from -1 to 1, and the value distance between ticks, all set by
   * computeTicks.
   */
  private double maxValue, minValue, tickStep;
  /**
   * One formatted label per tick position, tickCount + 1 entries from minValue upward.
   */
  private String tickLabels[];

  /**
   * The charted data, 4 series of 6 values. rows and columns come from settings and index this
   * table directly, so nSeries must not exceed 4 nor nElements 6.
   */
  private static final int barValues[][] = { {274, 245, 502, 450, 350, 602},
                                          {234, 365, 412, 509, 604, 650},
                                          {301, 503, 453, 653, 459, 714},
                                          {400, 463, 732, 650, 523, 882} };

  /**
   * Face table shared by every bar. Each row is a point count, a face number and five vertex
   * indices closing on the first. Over the bar corners the rows are, in order, the near side,
   * right side, bottom, far side, left side and top.
   */
  private static final int faceTable[][] =
      { {5, 1, 0, 1, 2, 3, 0}, {5, 2, 0, 7, 6, 1, 0}, {5, 3, 0, 3, 4, 7, 0},
      {5, 4, 5, 6, 7, 4, 5}, {5, 5, 5, 4, 3, 2, 5}, {5, 6, 5, 2, 1, 6, 5} };

  /**
   * Face table for backVerts; face 0, corners 0 to 3, is the inner surface at the back that
   * drawScene tests.
   */
  private static final int backFaces[][] =
      { {5, 1, 0, 1, 2, 3, 0}, {5, 2, 0, 7, 6, 1, 0}, {5, 3, 0, 3, 4, 7, 0},
      {5, 4, 5, 6, 7, 4, 5}, {5, 5, 5, 4, 3, 2, 5}, {5, 6, 5, 2, 1, 6, 5} };

  /**
   * Wall vertex arrays are instance fields because computeCellGeometry moves their z values in
   * place to the depth of depthRatio. The walls are 0.05 thick, and vertex 8 is the point
   * updateFrame uses as the wall's depth key.
   */
  private double backVerts[][] =
      { {1.0, -1.0, -1.0}, {1.0, 1.0, -1.0}, {-1.0, 1.0, -1.0},
      {-1.0, -1.0, -1.0}, {-1.05, -1.05, -1.05}, {-1.05, 1.0, -1.05},
      {1.0, 1.0, -1.05}, {1.0, -1.05, -1.05}, {0.0, 0.0, -1.0} };

  /**
   * Face table for sideVerts; face 1, corners 0, 7, 6 and 1, lies on the inner plane x = -1 and is
   * the one drawScene tests.
   */
  private static final int sideFaces[][] =
      { {5, 1, 0, 1, 2, 3, 0}, {5, 2, 0, 7, 6, 1, 0}, {5, 3, 0, 3, 4, 7, 0},
      {5, 4, 5, 6, 7, 4, 5}, {5, 5, 5, 4, 3, 2, 5}, {5, 6, 5, 2, 1, 6, 5} };

  /**
   * Slab from x = -1.05 to -1 along the left of the chart. Corner 0 is where computeCellGeometry
   * reads the wall's current half depth, and the edge from corner 0 to 1 spans y from -1 to 1.
   */
  private double sideVerts[][] =
      { {-1.0, -1.0, 1.0}, {-1.0, 1.0, 1.0}, {-1.05, 1.0, 1.0},
      {-1.05, -1.05, 1.0}, {-1.05, -1.05, -1.05}, {-1.05, 1.0, -1.05},
      {-1.0, 1.0, -1.0}, {-1.0, -1.0, -1.0}, {-1.0, 0.0, 0.0} };

  /**
   * Face table for floorVerts; face 5, corners 5, 2, 1 and 6, is the inner surface at y = -1 that
   * drawScene tests.
   */
  private static final int floorFaces[][] =
      { {5, 1, 0, 1, 2, 3, 0}, {5, 2, 0, 7, 6, 1, 0}, {5, 3, 0, 3, 4, 7, 0},
      {5, 4, 5, 6, 7, 4, 5}, {5, 5, 5, 4, 3, 2, 5}, {5, 6, 5, 2, 1, 6, 5} };

  /**
   * Slab from y = -1.05 to -1 under the chart. Corner 1 to 2 spans x from 1 to -1 and corner 1 to
   * 6 spans the full depth; these are the screen edges the column and series labels are sheared
   * against.
   */
  private double floorVerts[][] =
      { {1.0, -1.05, 1.0}, {1.0, -1.0, 1.0}, {-1.0, -1.0, 1.0},
      {-1.05, -1.05, 1.0}, {-1.05, -1.05, -1.05}, {-1.0, -1.0, -1.0},
      {1.0, -1.0, -1.0}, {1.0, -1.05, -1.05}, {0.0, -1.0, 0.0} };

  /**
   * Per-bar face tables; every entry refers to the one faceTable array.
   */
  private int cellFaces[][][];
  /**
   * Ten points per bar: corners 0 to 7, then 8 at the bottom centre and 9 at the top centre.
   */
  private double cellVerts[][][], xAxisVerts[][], valueAxisVerts[][], depthAxisVerts[][];
  /**
   * One-entry face table for the label carriers, which are projected but never drawn as faces.
   */
  private int originFaces[][] = { {1, 1, 1} };

  /**
   * tickCount counts intervals, so there are tickCount + 1 tick positions; cellCount is columns *
   * rows.
   */
  private int columns, rows, tickCount, cellCount;
  /**
   * False for a bar whose value lies below minValue; such a bar is built and animated but not
   * drawn.
   */
  private boolean cellVisible[];
  private Thread animThread;
  /**
   * Refilled and sorted every frame by updateFrame. drawScene paints bars in this order and the
   * mouse handlers walk it from the end, so the bar painted last is found first.
   */
  private BarValue cellOrder[];
  /**
   * Sort order for the three walls, refilled each frame like cellOrder.
   */
  private BarValue panelOrder[] = new BarValue[3];
  private BarValueComparator depthComparator;
  /**
   * scale is the number of pixels per world unit at z = 0; rotationStep is added to every
   * BarSeries spin each frame; depthRatio is the world depth of the chart box; tilt is the x
   * rotation each BarSeries reads when it animates.
   */
  private double scale, rotationStep = 0.0, depthRatio = 2.0, tilt = 0.0;
  private Image backgroundImage, gradientImage;
  private ChartOptions settings;
  private Point defaultOrigin, legendPosition, titlePosition, subtitlePosition;

  /**
   * fadeAlpha is the title and subtitle alpha, raised 5 per frame by renderScene; the two offsets
   * are pixel shifts taken down by 10 per frame while positive.
   */
  public int fadeAlpha = 0, textOffsetX = 0, textOffsetY = 0;
  /**
   * Set by paint and cleared by awaitFrame, both under the panel's monitor.
   */
  private boolean frameReady;

  /**
   * Screen outlines rebuilt each time the title, subtitle and legend are drawn; the mouse handlers
   * test the shapes of the last paint, and before the first paint they contain no point.
   */
  private Polygon hitRegionTitle = new Polygon();
  private Polygon hitRegionSubtitle = new Polygon();
  private Polygon hitRegionLegend = new Polygon();
  /**
   * One square per series around its legend swatch, rebuilt by drawLegend.
   */
  private Polygon[] legendRegions;

  /**
   * Series last picked in the legend; it keeps its value after release but acts only while
   * legendSelected is set.
   */
  private int selectedRow = -1;
  private boolean legendSelected = false;
  private boolean draggingTitle = false;
  private boolean draggingSubtitle = false;
  /**
   * Last pointer position seen by each drag, so each drag event moves by the distance since the
   * previous one.
   */
  private int dragTitleX, dragTitleY, dragSubtitleX, dragSubtitleY;
  private boolean draggingLegend = false;
  private int dragLegendX, dragLegendY;
  private JPopupMenu popupMenu;
  /**
   * Ends up holding the second item; actionPerformed tells the two items apart by their text.
   */
  private JMenuItem navMenuItem;
  private boolean navigatorVisible = false;
  /**
   * Index of the bar under the pointer, or -1.
   */
  private int hoverCell = -1;
  /**
   * Navigator control shown pressed: 0 stop, 1 spin left, 2 spin right, 3 tilt up, 4 tilt down, -1
   * none.
   */
  private int navButton = -1;
  /**
   * Null until run creates the buffer; paint and update choose their path on it.
   */
  private volatile Image offscreenImage = null;
  private Graphics offscreenGraphics = null;
  /**
   * Pause in milliseconds after each painted frame.
   */
  private int frameDelay = 75;

  /**
   * The steps depend on each other: computeTicks comes before the geometry that reads its range
   * and tick count, scale is set before createCells because each BarSeries projects itself at
   * once, and the vertex arrays exist before createCells wraps them. Every call builds all bars
   * anew, so their entry shift starts again.
   */
  public final void setSettings(ChartOptions options) {
    // The panel's current size sets the default positions and the gradient, so the panel should
    // already have its size.
    Dimension currentSize = getSize();
    int panelWidth = currentSize.width;
    int panelHeight = currentSize.height;

    settings = options;
    columns = settings.nElements;
    rows = settings.nSeries;
    defaultOrigin = settings.getChartPos();

    // A chart position of (0, 0) means none was given; the chart is then centred in the panel.
    if (defaultOrigin.x == 0 && defaultOrigin.y == 0) {
      defaultOrigin = new Point(panelWidth / 2, panelHeight / 2);
    }

    // A plain message dialog is shown when settings.enabled is false; showMessageDialog is modal,
    // so setSettings waits until it is closed.
    if (!settings.enabled) {
      JOptionPane.showMessageDialog(this, 
          "Thank you for using 3D Bar Chart.\nThis is a demo version.",
          "3D Bar Chart Demo Version 1.0", JOptionPane.PLAIN_MESSAGE);
    }

    legendPosition = settings.legendPos;

    // Likewise a legend position of (0, 0) puts the legend at three quarters of the width and two
    // thirds of the height, for example (600, 400) in an 800 by 600 panel.
    if (legendPosition.x == 0 && legendPosition.y == 0) {
      legendPosition = new Point(3 * panelWidth / 4, 2 * panelHeight / 3);
    }

    // A background image takes precedence over the gradient, and the flag is cleared in settings
    // itself.
    if (backgroundImage != null) {
      settings.gradientBackground = false;
    }

    if (settings.gradientBackground) {
      Color startColor = settings.bgColor;
      Color endColor = settings.bgColor2;
      GradientPaint gradient = new GradientPaint(0, 0, startColor, 0,
          panelHeight, endColor);
      // The gradient is rendered once at this size and stretched to the panel on every frame;
      // createImage returns an image only for a displayable panel.
      gradientImage = createImage(getSize().width, getSize().height);
      Graphics2D g2d = (Graphics2D)gradientImage.getGraphics();
      g2d.setPaint(gradient);
      g2d.fillRect(0, 0, currentSize.width, currentSize.height);
    }

    // Sets the range and tick labels that computeCellGeometry and buildAxisVerts read below.
    computeTicks();
    cellCount = columns * rows;
    cells = new BarSeries[cellCount];
    axisPanels = new BarSeries[3];
    scale = settings.scale;

    // Two or fewer series give a box half as deep, z from -0.5 to 0.5 instead of -1 to 1.
    if (rows <= 2) {
      depthRatio = 1.0;
    } else {
      depthRatio = 2.0;
    }

    // The BarValue holders for cellOrder are created further down, after createCells.
    cellOrder = new BarValue[cellCount];
    legendRegions = new Polygon[rows];

    for (int i = 0; i < rows; i++) {
      legendRegions[i] = new Polygon();
    }

    // These are the settings' own Point objects, so dragging the title or subtitle writes the new
    // position back into settings. legendPosition shares settings.legendPos the same way unless
    // that was (0, 0).
    titlePosition = settings.title.position;
    subtitlePosition = settings.subtitle.position;

    if (settings.bgImage != null) {
      backgroundImage = settings.bgImage;
    }

    // Starting tilt; the navigator's up and down cells change it by 0.05 per press.
    tilt = settings.rotateX;

    // Bit 1 spins one way, bit 2 the other
    if ((settings.effectFlags & 1) > 0) {
      rotationStep = -0.025;
    } else if ((settings.effectFlags & 2) > 0) {
      rotationStep = 0.025;
    } else {
      rotationStep = 0.0;
    }

    // Builds bar vertices and moves the walls to the chosen depth, so it must follow computeTicks
    // and the depthRatio choice.
    computeCellGeometry();
    // Axis text positions depend on tickCount, tickLabels, scale and font widths, so this follows
    // computeTicks.
    buildAxisVerts();

    // Bit 1 fades the titles in, bits 2 and 4 slide them in
    if ((settings.titleEffect & 1) > 0) {
      // Without the fade the titles start opaque and renderScene leaves the alpha alone.
      fadeAlpha = 0;
    } else {
      fadeAlpha = 255;
    }

    // A 300 pixel start offset, taken down by 10 per frame, puts the titles in place after 30
    // frames.
    if ((settings.titleEffect & 2) > 0) {
      textOffsetX = 300;
    } else if ((settings.titleEffect & 4) > 0) {
      textOffsetY = 300;
    }

    // Each BarSeries projects itself in its constructor around this origin.
    createCells(defaultOrigin.x, defaultOrigin.y);
    setBackground(settings.bgColor);

    // The holders are made once here and refilled every frame through set.
    for (int i = 0; i < axisPanels.length; i++) {
      panelOrder[i] = new BarValue();
    }

    for (int i = 0; i < cells.length; i++) {
      cellOrder[i] = new BarValue();
    }

    depthComparator = new BarValueComparator();
    // Removed first, so a later call does not register the panel twice.
    removeMouseListener(this);
    removeMouseMotionListener(this);
    addMouseListener(this);
    addMouseMotionListener(this);
    // A new menu is built on each call; both items report to this panel.
    popupMenu = new JPopupMenu("General");
    navMenuItem = new JMenuItem("Show Navigator");
    navMenuItem.addActionListener(this);
    popupMenu.add(navMenuItem);
    navMenuItem = new JMenuItem("Hide Navigator");
    navMenuItem.addActionListener(this);
    popupMenu.add(navMenuItem);
  }

  /**
   * Every BarSeries reads rotationStep and effectFlags as it animates, so changes show on the next
   * frame. Example: 5 sets bit 1, spinning at -0.025, and as a value of 4 or more also restarts
   * every bar rising in from below.
   */
  public final void setViewFlags(int flags) {
    settings.effectFlags = flags;
    if ((settings.effectFlags & 1) > 0) {
      rotationStep = -0.025;
    } else if ((settings.effectFlags & 2) > 0) {
      rotationStep = 0.025;
    } else if (settings.effectFlags == 0) {
      rotationStep = 0.0;
    }
    // Higher bits select an entry effect; restart it on every bar
    if (settings.effectFlags >= 4) {
      for (int i = 0; i < cells.length; i++) {
        BarSeries.resetFadeOf(cells[i]);
      }
    }
  }

  /**
   * The source is cast to JMenuItem; within this class the panel registers itself only with the
   * two popup items.
   */
  public final void actionPerformed(ActionEvent actionevent) {
    JMenuItem menuItem = (JMenuItem)actionevent.getSource();
    String actionText = menuItem.getText();
    if (actionText.equals("Show Navigator")) {
      navigatorVisible = true;
    } else if (actionText.equals("Hide Navigator")) {
      navigatorVisible = false;
    }
  }

  /**
   * Sets minValue, maxValue, tickStep, tickCount and tickLabels. Auto scaling applies when
   * autoYScale is set or yMax is -1. Example with barValues: the maximum 882 first drops to zero
   * when divided by 1000, so the step is 100. The top becomes 900 and the bottom 0, and ten ticks
   * of 90 give the labels 0, 90, ..., 900.
   */
  private void computeTicks() {
    double maxVal = 0.0, minVal = 0.0;
    double magnitude = 1.0;
    double stepSize = 0.0;
    DecimalFormat fmt;
    maxValue = settings.yMax;
    minValue = settings.yMin;
    tickStep = settings.yIntervals;

    // Both extremes start at 0, so the scanned range always includes zero.
    if (settings.autoYScale || maxValue == -1.0) {
      for (int r = 0; r < rows; r++) {
        for (int c = 0; c < columns; c++) {
          if (barValues[r][c] > maxVal) {
            maxVal = barValues[r][c];
          }
          if (barValues[r][c] < minVal) {
            minVal = barValues[r][c];
          }
        }
      }

      // Finds the first power of ten, from 10 upward, that the maximum stays below and takes a
      // tenth of it as the rounding step. Example: 45 gives 4 at 10 and 0 at 100, so the step is
      // 10 and the top becomes 50, with ticks of 5.
      for (int i = 0; i < 10; i++) {
        magnitude *= 10.0;
        if ((int)(maxVal / magnitude) == 0) {
          stepSize = magnitude / 10.0;
          break;
        }
      }

      maxValue = stepSize * Math.ceil(maxVal / stepSize);
      minValue = minVal;
      // A negative minimum is rounded down to a whole step: -130 with a step of 100 becomes -200.
      if (minVal < 0.0) {
        minValue = stepSize * Math.floor(minVal / stepSize);
      }
      tickStep = (maxValue - minValue) / 10.0;
      tickCount = 10;
    } else if (tickStep != -1.0) {
      // A range that is not a whole number of intervals gets its top raised to the next one.
      // Example: yMin 0, yMax 950 and yIntervals 100 leave 50 over, so the top becomes 1000 and
      // tickCount 10.
      double mod = (maxValue - minValue) % tickStep;
      if (mod > 0.0) {
        maxValue = minValue + tickStep
            * Math.ceil((maxValue - minValue) / tickStep);
        tickCount = (int)((maxValue - minValue) / tickStep);
      } else {
        tickCount = (int)((maxValue - minValue) / tickStep);
      }
    } else {
      // A yIntervals of -1 splits the given range into ten equal steps.
      tickStep = (maxValue - minValue) / 10.0;
      tickCount = 10;
    }

    tickLabels = new String[tickCount + 1];
    for (int i = 0; i < tickCount + 1; i++) {
      double tickValue = minValue + i * tickStep;
      // The pattern comes from settings; if DecimalFormat rejects it, the plain number text is
      // used and the message printed.
      try {
        fmt = new DecimalFormat(settings.yLabelFormat);
        tickLabels[i] = fmt.format(tickValue);
      } catch (Exception e) {
        tickLabels[i] = String.valueOf(tickValue);
        System.out.println(e.getMessage());
      }
    }
  }

  /**
   * Columns split x from -1 to 1, rows split the depth downward from depthRatio / 2, and each bar
   * fills the middle 60% of its slot both ways. With 6 columns, 4 rows and depthRatio 2, the bar
   * in row 1, column 2 spans x from about -0.267 to -0.067 and z from 0.1 to 0.4.
   */
  private void computeCellGeometry() {
    cellVisible = new boolean[cellCount];
    cellFaces = new int[cellCount][6][7];
    cellVerts = new double[cellCount][10][3];

    double xSpacing = 2.0 / columns;
    double zSpacing = depthRatio / rows;
    double xAnchor = -1.0;
    double xRight = xAnchor + 0.8 * (2.0 / columns);
    double xLeft = xAnchor + 0.2 * (2.0 / columns);
    double xMid = xAnchor + 0.5 * (2.0 / columns);
    double zFar = depthRatio / 2.0 - 0.8 * (depthRatio / rows);
    double zNear = depthRatio / 2.0 - 0.2 * (depthRatio / rows);
    double zMid = depthRatio / 2.0 - 0.5 * (depthRatio / rows);

    // Only the x and z of these templates are copied; every y is set from the bar's value below.
    double barShape[][] = { {xRight, -1, zNear}, {xRight, 2, zNear},
        {xLeft, 2, zNear}, {xLeft, -1, zNear}, {xLeft, -1, zFar},
        {xLeft, 2, zFar}, {xRight, 2, zFar}, {xRight, -1, zFar},
        {xMid, -1, zMid}, {xMid, 2, zMid} };

    double negBarShape[][] = { {xRight, 2, zNear}, {xRight, -1, zNear},
        {xLeft, -1, zNear}, {xLeft, 2, zNear}, {xLeft, 2, zFar},
        {xLeft, -1, zFar}, {xRight, -1, zFar}, {xRight, 2, zFar},
        {xMid, -1, zMid}, {xMid, 2, zMid} };

    for (int i = 0; i < cellCount; i++) {
      // Every bar shares one face table array, so changing an entry changes all bars.
      cellFaces[i] = faceTable;
    }

    double yAnchor;
    // With a negative minimum the bars stand on the zero line: minValue -200 and maxValue 900 put
    // it at -1 + 400 / 1100, about -0.64.
    if (minValue < 0) {
      yAnchor = -1.0 + 2.0 * (0 - minValue) / (maxValue - minValue);
    } else
      yAnchor = -1.0;

    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < columns; c++) {
        int idx = r * columns + c;
        double val = barValues[r][c];

        // With auto scaling minValue never exceeds the smallest value, so every bar is visible.
        if (val >= minValue) {
          cellVisible[idx] = true;
        } else {
          cellVisible[idx] = false;
        }

        double clampedVal = val;
        // A positive minimum is the floor the bars rise from: yMin 200, yMax 1000 and a value of
        // 450 give a height of 2 * 250 / 800 = 0.625, so the top sits at -0.375.
        if (minValue > 0) {
          clampedVal = val - minValue;
        }

        // Corners 1, 2, 5, 6 and vertex 9 carry the top. Example: 274 on a 0 to 900 scale puts the
        // top at -1 + 548 / 900, about -0.39.
        if (val >= 0) {
          for (int j = 0; j < 10; j++) {
            cellVerts[idx][j][0] = barShape[j][0] + c * xSpacing;
            cellVerts[idx][j][2] = barShape[j][2] - r * zSpacing;
          }
          cellVerts[idx][0][1] = yAnchor;
          cellVerts[idx][1][1] = yAnchor + 2.0 * clampedVal / (maxValue - minValue);
          cellVerts[idx][2][1] = yAnchor + 2.0 * clampedVal / (maxValue - minValue);
          cellVerts[idx][3][1] = yAnchor;
          cellVerts[idx][4][1] = yAnchor;
          cellVerts[idx][5][1] = yAnchor + 2.0 * clampedVal / (maxValue - minValue);
          cellVerts[idx][6][1] = yAnchor + 2.0 * clampedVal / (maxValue - minValue);
          cellVerts[idx][7][1] = yAnchor;
          cellVerts[idx][8][1] = yAnchor;
          cellVerts[idx][9][1] = yAnchor + 2.0 * clampedVal / (maxValue - minValue);
        } else {
          for (int j = 0; j < 10; j++) {
            cellVerts[idx][j][0] = negBarShape[j][0] + c * xSpacing;
            cellVerts[idx][j][2] = negBarShape[j][2] - r * zSpacing;
          }
          cellVerts[idx][1][1] = yAnchor;
          cellVerts[idx][0][1] = yAnchor + 2.0 * clampedVal / (maxValue - minValue);
          cellVerts[idx][3][1] = yAnchor + 2.0 * clampedVal / (maxValue - minValue);
          cellVerts[idx][2][1] = yAnchor;
          cellVerts[idx][5][1] = yAnchor;
          cellVerts[idx][4][1] = yAnchor + 2.0 * clampedVal / (maxValue - minValue);
          cellVerts[idx][7][1] = yAnchor + 2.0 * clampedVal / (maxValue - minValue);
          cellVerts[idx][6][1] = yAnchor;
          cellVerts[idx][8][1] = yAnchor;
          cellVerts[idx][9][1] = yAnchor;
        }
      }
    }

    // With few rows the chart is shallower, so pull the walls in by the gap between their half
    // depth, side corner 0, and depthRatio / 2; a later call with the same depth moves nothing.
    double shift = sideVerts[0][2] - depthRatio / 2.0;
    // The loop covers corners 0 to 7 only, so each wall's vertex 8 keeps its depth. Going from
    // depth 1 back to 2 gives a shift of -0.5 and restores the original values.
    if (shift != 0.0) {
      for (int i = 0; i < 8; i++) {
        // The sign picks the direction so both halves move symmetrically: at depth 1 a shift of
        // 0.5 turns 1.0 into 0.5 and -1.05 into -0.55.
        sideVerts[i][2] += (sideVerts[i][2] < 0) ? shift : -shift;
        backVerts[i][2] += (backVerts[i][2] < 0) ? shift : -shift;
        floorVerts[i][2] += (floorVerts[i][2] < 0) ? shift : -shift;
      }
    }
  }

  /**
   * Widest pixel width of the labels in font f, or 0 for an empty array; callers divide it by
   * scale to get a world length.
   */
  private int maxLabelWidth(String labels[], Font f) {
    int maxWidth = 0;

    FontMetrics fm = getFontMetrics(f);
    for (int i = 0; i < labels.length; i++) {
      int w = fm.stringWidth(labels[i]);
      if (w > maxWidth) {
        maxWidth = w;
      }
    }
    return maxWidth;
  }

  /**
   * Pixel widths are divided by scale, so a 60 pixel label at scale 150 takes 0.4 world units at z
   * = 0. Each label gets a start point, an end point past its width and a direction point one unit
   * out; each title gets two baseline points one unit apart and two more one unit apart along its
   * other direction.
   */
  private void buildAxisVerts() {
    // Sizes: 5 points per column plus 4 for the title, two line ends and three label points each;
    // 7 per tick plus 4; and 5 per series plus 4.
    xAxisVerts = new double[5 * columns + 4][3];
    valueAxisVerts = new double[7 * (tickCount + 1) + 4][3];
    depthAxisVerts = new double[5 * rows + 4][3];

    double colSpacing = 2.0 / columns;
    double rowSpacing = depthRatio / rows;
    double xCenter = -1.0 + 0.5 * (2.0 / columns);
    double axisZ = depthRatio / 2.0;
    double rowAxisOffset = depthRatio / 2.0
        - 0.5 * (depthRatio / rows);

    // Floor lines cross the full depth at each column's left border, x = -1 + i * colSpacing.
    for (int i = 0; i < columns; i++) {
      xAxisVerts[2 * i][0] = -1.0 + i * colSpacing;
      xAxisVerts[2 * i][1] = -1.0;
      xAxisVerts[2 * i][2] = axisZ;
      xAxisVerts[2 * i + 1][0] = -1.0 + i * colSpacing;
      xAxisVerts[2 * i + 1][1] = -1.0;
      xAxisVerts[2 * i + 1][2] = -axisZ;
    }

    // Column labels start 0.1 in front of the front edge and run outward along +z, centred on each
    // column.
    for (int i = 0; i < columns; i++) {
      FontMetrics fm = getFontMetrics(settings.xLabelFontColor.font);
      int w = fm.stringWidth(settings.xLabels[i]);

      xAxisVerts[2 * columns + 3 * i][0] = xCenter + i * colSpacing;
      xAxisVerts[2 * columns + 3 * i][1] = -1.0;
      xAxisVerts[2 * columns + 3 * i][2] = axisZ + 0.1;

      xAxisVerts[2 * columns + 3 * i + 1][0] = xCenter + i * colSpacing;
      xAxisVerts[2 * columns + 3 * i + 1][1] = -1.0;
      xAxisVerts[2 * columns + 3 * i + 1][2] = axisZ + 0.2 + w / settings.scale;

      xAxisVerts[2 * columns + 3 * i + 2][0] = xCenter + i * colSpacing;
      xAxisVerts[2 * columns + 3 * i + 2][1] = -1.0;
      xAxisVerts[2 * columns + 3 * i + 2][2] = axisZ + 0.1 + 1.0;
    }

    int maxXLabelW = maxLabelWidth(settings.xLabels,
        settings.xLabelFontColor.font);
    FontMetrics fm2 = getFontMetrics(settings.xAxisTitle.font);
    int titleW = fm2.stringWidth(settings.xAxisTitle.text);
    // The x title starts at index 5 * columns: a baseline along +x starting half its width left of
    // centre, beyond the widest column label, then two points along +z for its other direction.
    int titleOffset = 5 * columns;

    xAxisVerts[titleOffset][0] = -titleW / (2 * scale);
    xAxisVerts[titleOffset][1] = -1.0;
    xAxisVerts[titleOffset][2] = axisZ + 0.5 + maxXLabelW / scale;

    xAxisVerts[titleOffset + 1][0] = -titleW / (2 * scale) + 1.0;
    xAxisVerts[titleOffset + 1][1] = -1.0;
    xAxisVerts[titleOffset + 1][2] = axisZ + 0.5 + maxXLabelW / scale;

    xAxisVerts[titleOffset + 2][0] = 0;
    xAxisVerts[titleOffset + 2][1] = -1.0;
    xAxisVerts[titleOffset + 2][2] = 1.0;

    xAxisVerts[titleOffset + 3][0] = 0;
    xAxisVerts[titleOffset + 3][1] = -1.0;
    xAxisVerts[titleOffset + 3][2] = 2.0;

    // With k = tickCount + 1, valueAxisVerts holds 2k ends of lines across the x = -1 wall, then 2k
    // ends of lines across the z = -depthRatio / 2 wall, then 3 points per label from 4k, and the
    // title at 7k. With 10 ticks that is 81 points, with labels from 44 and the title at 77.
    double yTickSpacing = 2.0 / tickCount;
    // Ticks are spread evenly over y from -1 to 1 whatever the value range; with 10 ticks they lie
    // 0.2 apart.
    for (int i = 0; i < tickCount + 1; i++) {
      valueAxisVerts[2 * i][0] = -1.0;
      valueAxisVerts[2 * i][1] = -1.0 + i * yTickSpacing;
      valueAxisVerts[2 * i][2] = depthRatio / 2.0;

      valueAxisVerts[2 * i + 1][0] = -1.0;
      valueAxisVerts[2 * i + 1][1] = -1.0 + i * yTickSpacing;
      valueAxisVerts[2 * i + 1][2] = -depthRatio / 2.0;
    }

    for (int i = 0; i < tickCount + 1; i++) {
      valueAxisVerts[2 * (tickCount + 1) + 2 * i][0] = -1.0;
      valueAxisVerts[2 * (tickCount + 1) + 2 * i][1] = -1.0 + i * yTickSpacing;
      valueAxisVerts[2 * (tickCount + 1) + 2 * i][2] = -depthRatio / 2.0;

      valueAxisVerts[2 * (tickCount + 1) + 2 * i + 1][0] = 1.0;
      valueAxisVerts[2 * (tickCount + 1) + 2 * i + 1][1] = -1.0 + i * yTickSpacing;
      valueAxisVerts[2 * (tickCount + 1) + 2 * i + 1][2] = -depthRatio / 2.0;
    }

    // Tick labels run outward along +z from just in front of the side wall's front edge, one per
    // tick height.
    int startIdx = 4 * (tickCount + 1);
    for (int i = 0; i < tickCount + 1; i++) {
      FontMetrics fm = getFontMetrics(settings.yLabelFontColor.font);
      int w = fm.stringWidth(tickLabels[i]);

      valueAxisVerts[startIdx + 3 * i][0] = -1.0;
      valueAxisVerts[startIdx + 3 * i][1] = -1.0 + i * yTickSpacing;
      valueAxisVerts[startIdx + 3 * i][2] = depthRatio / 2.0 + 0.1;

      valueAxisVerts[startIdx + 3 * i + 1][0] = -1.0;
      valueAxisVerts[startIdx + 3 * i + 1][1] = -1.0 + i * yTickSpacing;
      valueAxisVerts[startIdx + 3 * i + 1][2] = depthRatio / 2.0 + 0.15 + w / settings.scale;

      valueAxisVerts[startIdx + 3 * i + 2][0] = -1.0;
      valueAxisVerts[startIdx + 3 * i + 2][1] = -1.0 + i * yTickSpacing;
      valueAxisVerts[startIdx + 3 * i + 2][2] = depthRatio / 2.0 + 0.1 + 1.0;
    }

    int maxYLabelW = maxLabelWidth(tickLabels, settings.yLabelFontColor.font);
    fm2 = getFontMetrics(settings.yAxisTitle.font);
    int yTitleW = fm2.stringWidth(settings.yAxisTitle.text);
    // The value title's baseline runs down along y from half its width above the centre, beyond
    // the widest tick label; its other direction is +z.
    int yTitleIdx = 7 * (tickCount + 1);

    valueAxisVerts[yTitleIdx][0] = -1.0;
    valueAxisVerts[yTitleIdx][1] = yTitleW / (2 * scale);
    valueAxisVerts[yTitleIdx][2] = depthRatio / 2.0 + 0.5 + maxYLabelW / scale;

    valueAxisVerts[yTitleIdx + 1][0] = -1.0;
    valueAxisVerts[yTitleIdx + 1][1] = yTitleW / (2 * scale) - 1.0;
    valueAxisVerts[yTitleIdx + 1][2] = depthRatio / 2.0 + 0.5 + maxYLabelW / scale;

    valueAxisVerts[yTitleIdx + 2][0] = -1.0;
    valueAxisVerts[yTitleIdx + 2][1] = 0.0;
    valueAxisVerts[yTitleIdx + 2][2] = 1.0;

    valueAxisVerts[yTitleIdx + 3][0] = -1.0;
    valueAxisVerts[yTitleIdx + 3][1] = 0.0;
    valueAxisVerts[yTitleIdx + 3][2] = 2.0;

    // depthAxisVerts holds 2 * rows floor line ends across x at each row border, then 3 points per
    // series label starting at x 1.1, then the title at 5 * rows. Four rows give 24 points, with
    // the title at 20.
    for (int i = 0; i < rows; i++) {
      depthAxisVerts[2 * i][0] = 1.0;
      depthAxisVerts[2 * i][1] = -1.0;
      depthAxisVerts[2 * i][2] = depthRatio / 2.0 - i * rowSpacing;

      depthAxisVerts[2 * i + 1][0] = -1.0;
      depthAxisVerts[2 * i + 1][1] = -1.0;
      depthAxisVerts[2 * i + 1][2] = depthRatio / 2.0 - i * rowSpacing;
    }

    // Series labels run along +x from x = 1.1, beside the right edge, centred on each row's depth.
    for (int i = 0; i < rows; i++) {
      FontMetrics fm = getFontMetrics(settings.zLabelFontColor.font);
      int w = fm.stringWidth(settings.seriesLabels[i]);

      depthAxisVerts[2 * rows + 3 * i][0] = 1.1;
      depthAxisVerts[2 * rows + 3 * i][1] = -1.0;
      depthAxisVerts[2 * rows + 3 * i][2] = rowAxisOffset - i * rowSpacing;

      depthAxisVerts[2 * rows + 3 * i + 1][0] = 1.15 + w / settings.scale;
      depthAxisVerts[2 * rows + 3 * i + 1][1] = -1.0;
      depthAxisVerts[2 * rows + 3 * i + 1][2] = rowAxisOffset - i * rowSpacing;

      depthAxisVerts[2 * rows + 3 * i + 2][0] = 1.0 + 1.1;
      depthAxisVerts[2 * rows + 3 * i + 2][1] = -1.0;
      depthAxisVerts[2 * rows + 3 * i + 2][2] = rowAxisOffset - i * rowSpacing;
    }

    int maxSeriesLabelW = maxLabelWidth(settings.seriesLabels,
        settings.zLabelFontColor.font);
    fm2 = getFontMetrics(settings.zAxisTitle.font);
    int depthTitleW = fm2.stringWidth(settings.zAxisTitle.text);
    // The depth title's baseline runs along -z from half its width in front of the centre, beyond
    // the widest series label; its other direction is +x.
    int depthTitleIdx = 5 * rows;

    depthAxisVerts[depthTitleIdx][0] = 1.0 + 0.5 + maxSeriesLabelW / scale;
    depthAxisVerts[depthTitleIdx][1] = -1.0;
    depthAxisVerts[depthTitleIdx][2] = depthTitleW / (2 * scale);

    depthAxisVerts[depthTitleIdx + 1][0] = 1.0 + 0.5 + maxSeriesLabelW / scale;
    depthAxisVerts[depthTitleIdx + 1][1] = -1.0;
    depthAxisVerts[depthTitleIdx + 1][2] = depthTitleW / (2 * scale) - 1.0;

    depthAxisVerts[depthTitleIdx + 2][0] = 1.0;
    depthAxisVerts[depthTitleIdx + 2][1] = -1.0;
    depthAxisVerts[depthTitleIdx + 2][2] = 0.0;

    depthAxisVerts[depthTitleIdx + 3][0] = 1.0 + 1.0;
    depthAxisVerts[depthTitleIdx + 3][1] = -1.0;
    depthAxisVerts[depthTitleIdx + 3][2] = 0.0;
  }

  /**
   * titlePosition and subtitlePosition are the Points held in settings, so a drag changes settings
   * too; the new places show at the next paint.
   */
  public final void mouseDragged(MouseEvent mouseevent) {
    int mx = mouseevent.getX();
    int my = mouseevent.getY();

    if (draggingTitle) {
      titlePosition.x += (mx - dragTitleX);
      titlePosition.y += (my - dragTitleY);
      dragTitleX = mx;
      dragTitleY = my;
    }

    if (draggingSubtitle) {
      subtitlePosition.x += (mx - dragSubtitleX);
      subtitlePosition.y += (my - dragSubtitleY);
      dragSubtitleX = mx;
      dragSubtitleY = my;
    }

    if (draggingLegend) {
      legendPosition.x += (mx - dragLegendX);
      legendPosition.y += (my - dragLegendY);
      dragLegendX = mx;
      dragLegendY = my;
    }
  }

  /**
   * Finds the topmost bar under the pointer for the enlarged hover label, using each face's
   * outline from the last time it was drawn.
   */
  public final void mouseMoved(MouseEvent mouseevent) {
    int mx = mouseevent.getX();
    int my = mouseevent.getY();
    int idx = 0;
    boolean found = false, inside = false;

    // Walks cellOrder from the end, the reverse of the drawing order, so a bar painted over
    // another wins.
    for (int i = cells.length - 1; i >= 0; i--) {
      idx = cellOrder[i].index;
      if (idx == -1) {
        continue;
      }
      if (cells[idx] == null) {
        continue;
      }
      Polygon rp[] = BarSeries.getPolygons(cells[idx]);
      for (int p = 0; p < rp.length; p++) {
        inside = rp[p].contains(mx, my);
        if (inside) {
          found = true;
          break;
        }
      }
      if (found) {
        break;
      }
    }

    if (found) {
      hoverCell = idx;
    } else {
      hoverCell = -1;
    }
  }

  /**
   * A popup trigger opens the menu, as X11 and macOS send it with the press; otherwise only the
   * left button acts. A navigator click does not return, so the same click may also select a bar
   * below it.
   */
  public final void mousePressed(MouseEvent m) {
    if (m.isPopupTrigger()) {
      popupMenu.show((Component)m.getSource(), m.getX(), m.getY());
    }
    if (m.getButton() != MouseEvent.BUTTON1) {
      return;
    }

    Dimension currentSize = getSize();
    int panelHeight = currentSize.height;
    int mx = m.getX();
    int my = m.getY();

    // The navigator is a 30 pixel square at the bottom left in 10 pixel cells: the middle row
    // holds spin left, stop and spin right, and the cells above and below the centre tilt.
    // Comparisons are strict, so the borders at multiples of 10 hit nothing.
    if (navigatorVisible) {
      if (mx > 20 && mx < 30 && my < panelHeight - 10 && my > panelHeight - 20) {
        // Sets a steady spin, not a single step; at 0.025 per frame a full turn takes 320 frames.
        rotationStep = 0.025;
        navButton = 2;
      } else if (mx > 0 && mx < 10 && my < panelHeight - 10 && my > panelHeight - 20) {
        rotationStep = -0.025;
        navButton = 1;
      } else if (mx > 10 && mx < 20 && my < panelHeight - 10 && my > panelHeight - 20) {
        rotationStep = 0.0;
        navButton = 0;
      } else if (mx > 10 && mx < 20 && my < panelHeight - 20 && my > panelHeight - 30) {
        // Tilt changes by 0.05 per press and every BarSeries reads it on the next frame.
        tilt += 0.05;
        navButton = 3;
      } else if (mx > 10 && mx < 20 && my < panelHeight && my > panelHeight - 10) {
        tilt -= 0.05;
        navButton = 4;
      }
    }

    int idx = 0;
    boolean inside = false, found = false;

    for (int i = cells.length - 1; i >= 0; i--) {
      idx = cellOrder[i].index;
      if (idx == -1) {
        continue;
      }
      if (cells[idx] == null) {
        continue;
      }
      Polygon rp[] = BarSeries.getPolygons(cells[idx]);
      for (int p = 0; p < rp.length; p++) {
        inside = rp[p].contains(mx, my);
        if (inside) {
          found = true;
          break;
        }
      }
      if (found) {
        break;
      }
    }

    // A press on a legend swatch marks its series; the bars react further down unless the title or
    // subtitle was hit first.
    for (int i = 0; i < rows; i++) {
      if (legendRegions[i].contains(mx, my)) {
        selectedRow = i;
        legendSelected = true;
        break;
      }
    }

    // Title, subtitle, legend entry, legend box and bar are tried in that order, and the first
    // match ends the handling.
    if (hitRegionTitle.contains(mx, my)) {
      draggingTitle = true;
      dragTitleX = mx;
      dragTitleY = my;
      return;
    }

    if (hitRegionSubtitle.contains(mx, my)) {
      draggingSubtitle = true;
      dragSubtitleX = mx;
      dragSubtitleY = my;
      return;
    }

    // Starts every bar of the chosen series moving; updateFrame then raises each bar whose label
    // is hidden and lowers each raised one.
    if (legendSelected) {
      for (int c = 0; c < columns; c++) {
        if (cells[columns * selectedRow + c] != null) {
          BarSeries.setSelected(cells[columns * selectedRow + c], true);
        }
      }
      return;
    }

    if (hitRegionLegend.contains(mx, my)) {
      draggingLegend = true;
      dragLegendX = mx;
      dragLegendY = my;
      return;
    }

    // idx is the last bar examined by the loop, so it counts only when found is set.
    if (found && cells[idx] != null) {
      BarSeries.setSelected(cells[idx], true);
    }
  }

  /**
   * Non-left buttons only open the menu here, where the platform reports the trigger on release.
   * A left release ends every drag and clears the legend and navigator highlights; a spin set
   * from the navigator stays.
   */
  public final void mouseReleased(MouseEvent m) {
    if (m.getButton() != MouseEvent.BUTTON1) {
      if (m.isPopupTrigger()) {
        popupMenu.show((Component)m.getSource(), m.getX(), m.getY());
      }
      return;
    }

    draggingTitle = false;
    draggingSubtitle = false;
    draggingLegend = false;
    legendSelected = false;
    navButton = -1;
  }

  public final void mouseEntered(MouseEvent mouseevent) {
  }

  public final void mouseExited(MouseEvent mouseevent) {
  }

  public final void mouseClicked(MouseEvent mouseevent) {
  }

  /**
   * Walls take indices -1 to -3 and label carriers -999; BarSeries treats any negative index as a
   * non-bar. axisPanels slots 0, 1 and 2 hold floorVerts, sideVerts and backVerts, matching
   * faceIndices in drawScene.
   */
  private void createCells(int px, int py) {
    // Each bar gets its own vertex array, so updateFrame can lift one bar without moving the
    // others; the walls use this panel's wall arrays.
    for (int i = 0; i < cellCount; i++) {
      cells[i] = new BarSeries(this, i, cellVisible[i], cellFaces[i], cellVerts[i], px, py);
    }
    axisPanels[2] = new BarSeries(this, -3, true, backFaces, backVerts, px, py);
    axisPanels[1] = new BarSeries(this, -2, true, sideFaces, sideVerts, px, py);
    axisPanels[0] = new BarSeries(this, -1, true, floorFaces, floorVerts, px, py);
    xLabelPanel = new BarSeries(this, -999, true, originFaces, xAxisVerts, px, py);
    valueLabelPanel = new BarSeries(this, -999, true, originFaces, valueAxisVerts, px, py);
    depthLabelPanel = new BarSeries(this, -999, true, originFaces, depthAxisVerts, px, py);
  }

  /**
   * Advances every wall and bar one frame, gives each a depth key, the camera distance of its
   * vertex 8, and sorts the orders that drawScene and the mouse handlers read.
   */
  private void updateFrame(int width, int height) {
    double adjust = 0.0;

    for (int i = 0; i < axisPanels.length; i++) {
      if (axisPanels[i] == null)
        continue;
      axisPanels[i].animate();
      double d = BarSeries.distanceOf(axisPanels[i],
          BarSeries.getCameraCoords(axisPanels[i])[8][0],
          BarSeries.getCameraCoords(axisPanels[i])[8][1],
          BarSeries.getCameraCoords(axisPanels[i])[8][2]);
      panelOrder[i].set(i, d);
    }

    for (int i = 0; i < cells.length; i++) {
      if (cells[i] == null)
        continue;

      // A selected bar rises or sinks one step per frame until it settles
      if (BarSeries.isSelected(cells[i])) {
        // A bar showing its label is raised, so it goes down; otherwise it goes up. Five frames of
        // 0.1 move it 0.5 up or back.
        if (BarSeries.isLabelVisible(cells[i])) {
          adjust = -0.1;
          BarSeries.decreaseDepth(cells[i], 1);
        } else {
          adjust = 0.1;
          BarSeries.increaseDepth(cells[i], 1);
        }

        // Vertex 8 is skipped so the bar's depth key, and with it the draw order, stays put while
        // it moves.
        for (int j = 0; j < BarSeries.getVertices(cells[i]).length; j++) {
          if (j == 8) {
            continue;
          }
          BarSeries.getVertices(cells[i])[j][1] += adjust;
        }

        // At depth 5 the bar has risen 0.5 and shows its label; at 0 it is back in place. Either
        // ends the selection.
        if (BarSeries.getDepth(cells[i]) == 5) {
          BarSeries.setLabelVisible(cells[i], true);
          BarSeries.setSelected(cells[i], false);
        } else if (BarSeries.getDepth(cells[i]) == 0) {
          BarSeries.setLabelVisible(cells[i], false);
          BarSeries.setSelected(cells[i], false);
        }
      }

      // animate applies the current spin and tilt and projects the vertices, so the coordinates
      // read next and by drawScene belong to this frame.
      cells[i].animate();
      double d = BarSeries.distanceOf(cells[i], BarSeries.getCameraCoords(cells[i])[8][0],
          BarSeries.getCameraCoords(cells[i])[8][1],
          BarSeries.getCameraCoords(cells[i])[8][2]);
      cellOrder[i].set(i, d);
    }

    // The label carriers turn with the chart so the text points stay on their walls.
    xLabelPanel.animate();
    valueLabelPanel.animate();
    depthLabelPanel.animate();

    // Sorting here keeps drawScene, mouseMoved and mousePressed on one order until the next frame.
    Arrays.sort(panelOrder, depthComparator);
    Arrays.sort(cellOrder, depthComparator);
  }

  /**
   * Draws the title, with an optional grey shadow, at fadeAlpha. The hit box spans the text width
   * at titlePos, from the font's maximum ascent above the baseline to its maximum descent below.
   */
  private void drawTitle(Graphics2D g2d, Point titlePos) {
    Font titleFont = settings.title.font;
    Color titleColor = settings.title.color;
    int offset = 1;
    // The shadow sits 1 pixel down and right, or 2 for fonts above 20 points.
    if (titleFont.getSize() > 20) {
      offset = 2;
    }

    g2d.setFont(titleFont);
    FontMetrics fm = g2d.getFontMetrics(titleFont);
    int w = fm.stringWidth(settings.title.text);
    int ascent = fm.getMaxAscent();
    int descent = fm.getMaxDescent();

    hitRegionTitle.reset();
    hitRegionTitle.addPoint(titlePos.x, titlePos.y - ascent);
    hitRegionTitle.addPoint(titlePos.x + w, titlePos.y - ascent);
    hitRegionTitle.addPoint(titlePos.x + w, titlePos.y + descent);
    hitRegionTitle.addPoint(titlePos.x, titlePos.y + descent);

    int r, gr, b;
    if (settings.titleShadow) {
      r = Color.gray.getRed();
      gr = Color.gray.getGreen();
      b = Color.gray.getBlue();
      g2d.setColor(new Color(r, gr, b, fadeAlpha));
      // Both offsets shift x: textOffsetX starts the text to the left, textOffsetY to the right.
      g2d.drawString(settings.title.text, titlePos.x + offset - textOffsetX + textOffsetY,
          titlePos.y + offset);
    }

    r = titleColor.getRed();
    gr = titleColor.getGreen();
    b = titleColor.getBlue();

    g2d.setColor(new Color(r, gr, b, fadeAlpha));
    g2d.drawString(settings.title.text, titlePos.x - textOffsetX + textOffsetY, titlePos.y);
  }

  /**
   * Works like drawTitle for the subtitle, with a light grey shadow.
   */
  private void drawSubtitle(Graphics2D g2d, Point subPos) {
    Font subtitleFont = settings.subtitle.font;
    Color subtitleColor = settings.subtitle.color;
    int offset = 1;
    if (subtitleFont.getSize() > 20) {
      offset = 2;
    }

    g2d.setFont(subtitleFont);
    FontMetrics fm = g2d.getFontMetrics(subtitleFont);
    int w = fm.stringWidth(settings.subtitle.text);
    int ascent = fm.getMaxAscent();
    int descent = fm.getMaxDescent();

    hitRegionSubtitle.reset();
    hitRegionSubtitle.addPoint(subPos.x, subPos.y - ascent);
    hitRegionSubtitle.addPoint(subPos.x + w, subPos.y - ascent);
    hitRegionSubtitle.addPoint(subPos.x + w, subPos.y + descent);
    hitRegionSubtitle.addPoint(subPos.x, subPos.y + descent);

    int r, gr, b;
    if (settings.titleShadow) {
      r = Color.lightGray.getRed();
      gr = Color.lightGray.getGreen();
      b = Color.lightGray.getBlue();
      g2d.setColor(new Color(r, gr, b, fadeAlpha));
      g2d.drawString(settings.subtitle.text, subPos.x + offset - textOffsetX + textOffsetY,
          subPos.y + offset);
    }

    r = subtitleColor.getRed();
    gr = subtitleColor.getGreen();
    b = subtitleColor.getBlue();

    g2d.setColor(new Color(r, gr, b, fadeAlpha));
    g2d.drawString(settings.subtitle.text, subPos.x - textOffsetX + textOffsetY, subPos.y);
  }

  /**
   * Draws a raised box with a colour swatch and label per series and rebuilds hitRegionLegend and
   * legendRegions. With showLegend off nothing is drawn and the regions keep their last shapes.
   */
  private void drawLegend(Graphics2D g2d, Point legendPos) {
    if (!settings.showLegend) {
      return;
    }

    int w = 0, legendWidth = 0;
    Font legendFont = settings.legendFont.font;
    FontMetrics fm = g2d.getFontMetrics(legendFont);

    // maxW is the font's line height, used as row pitch and swatch size. Example: 16 pixels with
    // four series give a vertical box (4 + 1) * 16 = 80 pixels tall.
    int maxW = fm.getMaxAscent() + fm.getMaxDescent();
    for (int i = 0; i < rows; i++) {
      w = fm.stringWidth(settings.seriesLabels[i]);
      if (w > legendWidth) {
        legendWidth = w;
      }
    }

    g2d.setFont(legendFont);
    // Orientation 0 stacks the entries vertically, anything else lays them out in a row
    if (settings.legendOrientation == 0) {
      g2d.setColor(settings.legendBoxColor);
      g2d.fill3DRect(legendPos.x, legendPos.y, legendWidth + 3 * maxW, (rows + 1)
          * maxW, true);

      hitRegionLegend.reset();
      hitRegionLegend.addPoint(legendPos.x, legendPos.y);
      hitRegionLegend.addPoint(legendPos.x + legendWidth + 3 * maxW, legendPos.y);
      hitRegionLegend.addPoint(legendPos.x + legendWidth + 3 * maxW,
          legendPos.y + (rows + 1) * maxW);
      hitRegionLegend.addPoint(legendPos.x, legendPos.y + (rows + 1) * maxW);

      for (int i = 0; i < rows; i++) {
        boolean flag;
        // The chosen series' swatch is drawn sunken while the button is held.
        if (legendSelected && i == selectedRow) {
          flag = false;
        } else {
          flag = true;
        }

        g2d.setColor(settings.seriesColors[i]);
        g2d.fill3DRect(legendPos.x + maxW / 2, legendPos.y + maxW / 2 + i * maxW
            + 2, maxW - 4, maxW - 4, flag);
        g2d.setColor(settings.legendFont.color);
        g2d.drawString(settings.seriesLabels[i], legendPos.x + 2 * maxW, legendPos.y + maxW
            / 2 + (maxW - 4) + i * maxW);

        // The clickable square is a full maxW, a little larger than the maxW - 4 swatch inside it.
        legendRegions[i].reset();
        legendRegions[i].addPoint(legendPos.x + maxW / 2, legendPos.y + maxW / 2 + i
            * maxW);
        legendRegions[i].addPoint(legendPos.x + maxW / 2 + maxW, legendPos.y + maxW / 2
            + i * maxW);
        legendRegions[i].addPoint(legendPos.x + maxW / 2 + maxW, legendPos.y + maxW / 2
            + i * maxW + maxW);
        legendRegions[i].addPoint(legendPos.x + maxW / 2, legendPos.y + maxW / 2 + i
            * maxW + maxW);
      }
    } else {
      // Each entry in the row is the widest label plus three half line heights wide, so all
      // entries line up.
      int labelWidth = legendWidth + 3 * (maxW / 2);
      g2d.setColor(settings.legendBoxColor);
      g2d.fill3DRect(legendPos.x, legendPos.y, labelWidth * rows + maxW / 2, 2 * maxW,
          true);

      hitRegionLegend.reset();
      hitRegionLegend.addPoint(legendPos.x, legendPos.y);
      hitRegionLegend.addPoint(legendPos.x + labelWidth * rows + maxW / 2, legendPos.y);
      hitRegionLegend.addPoint(legendPos.x + labelWidth * rows + maxW / 2, legendPos.y + 2
          * maxW);
      hitRegionLegend.addPoint(legendPos.x, legendPos.y + 2 * maxW);

      for (int i = 0; i < rows; i++) {
        boolean flag;
        if (legendSelected && i == selectedRow) {
          flag = false;
        } else {
          flag = true;
        }

        g2d.setColor(settings.seriesColors[i]);
        g2d.fill3DRect(legendPos.x + maxW / 2 + i * labelWidth, legendPos.y + maxW / 2 + 2,
            maxW - 4, maxW - 4, flag);
        g2d.setColor(settings.legendFont.color);
        g2d.drawString(settings.seriesLabels[i], legendPos.x + 3 * maxW / 2 + i
            * labelWidth, legendPos.y + maxW / 2 + (maxW - 4));

        legendRegions[i].reset();
        legendRegions[i].addPoint(legendPos.x + maxW / 2 + i * labelWidth, legendPos.y + maxW
            / 2);
        legendRegions[i].addPoint(legendPos.x + maxW / 2 + i * labelWidth + maxW,
            legendPos.y + maxW / 2);
        legendRegions[i].addPoint(legendPos.x + maxW / 2 + i * labelWidth + maxW,
            legendPos.y + maxW / 2 + maxW);
        legendRegions[i].addPoint(legendPos.x + maxW / 2 + i * labelWidth, legendPos.y
            + maxW / 2 + maxW);
      }
    }
  }

  /**
   * Maps the font onto the projected side wall so the title seems to lie on it. a is the screen
   * angle of the one-unit baseline from point 7k to 7k + 1, b that of the one-unit cross direction
   * from 7k + 2 to 7k + 3.
   */
  private void drawValueAxisTitle(Graphics2D g2d) {
    if (!settings.showBars) {
      return;
    }

    int k = tickCount + 1;
    double dx, dy, px, py, qx, qy, rx, ry, a, b;

    Font labelFont = settings.yAxisTitle.font;
    qx = BarSeries.getScreenPoints(valueLabelPanel)[7 * k][0];
    qy = BarSeries.getScreenPoints(valueLabelPanel)[7 * k][1];
    rx = BarSeries.getScreenPoints(valueLabelPanel)[7 * k + 1][0];
    ry = BarSeries.getScreenPoints(valueLabelPanel)[7 * k + 1][1];
    dx = rx - qx;
    dy = ry - qy;
    a = Math.atan2(dy, dx);

    px = BarSeries.getScreenPoints(valueLabelPanel)[7 * k + 2][0];
    py = BarSeries.getScreenPoints(valueLabelPanel)[7 * k + 2][1];
    qx = BarSeries.getScreenPoints(valueLabelPanel)[7 * k + 3][0];
    qy = BarSeries.getScreenPoints(valueLabelPanel)[7 * k + 3][1];
    rx = qx - px;
    ry = qy - py;
    b = Math.atan2(ry, rx);

    // Rotate, shear and scale the font so the text lies in the projected axis plane
    AffineTransform affine = new AffineTransform();
    if (Math.abs(a) > Math.PI / 2) {
      affine.rotate(a - Math.PI);
    } else {
      affine.rotate(a);
    }

    if (Math.abs(a) > Math.PI / 2) {
      affine.rotate(Math.PI);
    }

    // The shear is zero when b sits a quarter turn from a, as on a face seen straight on, and
    // grows as the two screen directions close in: b - a = -pi / 2 + 0.2 gives about -0.2.
    double r = Math.tan(-(b - a) - Math.PI / 2);
    affine.shear(r, 0.0);

    double l1 = Math.sqrt(dx * dx + dy * dy);
    double l2 = Math.sqrt(rx * rx + ry * ry);
    // Each axis is scaled by the projected length of one world unit over scale, which is 1 for a
    // unit seen face on at z = 0.
    affine.scale(l1 / scale, l2 / scale);

    labelFont = labelFont.deriveFont(affine);
    g2d.setFont(labelFont);
    // Near edge-on views make the shear grow without bound, and the title is then left out.
    if (Math.abs(r) < 5.0) {
      int startX = BarSeries.getScreenPoints(valueLabelPanel)[7 * k][0];
      int startY = BarSeries.getScreenPoints(valueLabelPanel)[7 * k][1];
      String titleText = settings.yAxisTitle.text;
      g2d.setColor(settings.yAxisTitle.color);
      g2d.drawString(titleText, startX, startY);
    }
  }

  /**
   * Drawn only when showBars is set. The up direction is the edge from sideVerts vertex 0 to 1
   * along y at x = -1; it spans 2 world units, hence the factor 2 in the scale.
   */
  private void drawValueAxisLabels(Graphics2D g2d) {
    if (!settings.showBars) {
      return;
    }

    Font labelFont = settings.yLabelFontColor.font;
    double startX, startY, endX, endY, dx, dy, a, b;

    startX = BarSeries.getScreenPoints(axisPanels[1])[0][0];
    startY = BarSeries.getScreenPoints(axisPanels[1])[0][1];
    endX = BarSeries.getScreenPoints(axisPanels[1])[1][0];
    endY = BarSeries.getScreenPoints(axisPanels[1])[1][1];
    dx = endX - startX;
    dy = endY - startY;
    a = Math.atan2(dy, dx);
    int k = tickCount + 1;

    // Each tick label has three points from 4k: start, end past its width and the direction point
    // one unit out; b is the screen angle toward the direction point.
    for (int i = 0; i < 3 * k; i += 3) {
      double x = BarSeries.getScreenPoints(valueLabelPanel)[4 * k + i][0];
      double y = BarSeries.getScreenPoints(valueLabelPanel)[4 * k + i][1];
      double px = BarSeries.getScreenPoints(valueLabelPanel)[4 * k + i + 2][0];
      double py = BarSeries.getScreenPoints(valueLabelPanel)[4 * k + i + 2][1];
      double qx = px - x;
      double qy = py - y;
      b = Math.atan2(qy, qx);
      AffineTransform affine = new AffineTransform();
      affine.rotate(b);

      // A further half turn keeps text that would point leftward from showing upside down; it is
      // then drawn from the end point so it covers the same span.
      if (Math.abs(b) > Math.PI / 2) {
        affine.rotate(Math.PI);
      }

      double r = Math.tan(-(a - b) - Math.PI / 2);
      affine.shear(r, 0.0);
      double l1 = Math.sqrt(qx * qx + qy * qy);
      double l2 = Math.sqrt(dx * dx + dy * dy);
      affine.scale(l1 / scale, l2 / (2 * scale));
      labelFont = labelFont.deriveFont(affine);
      g2d.setFont(labelFont);

      // Labels are left out once the shear reaches 4, as the wall turns edge on.
      if (Math.abs(r) < 4.0) {
        int sx = BarSeries.getScreenPoints(valueLabelPanel)[4 * k + i][0];
        int sy = BarSeries.getScreenPoints(valueLabelPanel)[4 * k + i][1];
        int ex = BarSeries.getScreenPoints(valueLabelPanel)[4 * k + i + 1][0];
        int ey = BarSeries.getScreenPoints(valueLabelPanel)[4 * k + i + 1][1];

        // i steps by 3, so i / 3 is the tick number.
        String labelText = tickLabels[i / 3];
        g2d.setColor(settings.yLabelFontColor.color);

        if (Math.abs(b) > Math.PI / 2) {
          g2d.drawString(labelText, ex, ey);
        } else {
          g2d.drawString(labelText, sx, sy);
        }
      }
    }
  }

  /**
   * Drawn only when showAxes is set; same construction as drawValueAxisTitle, with the points at 5
   * * columns.
   */
  private void drawXAxisTitle(Graphics2D g2d) {
    if (!settings.showAxes) {
      return;
    }

    double dx, dy, px, py, qx, qy, rx, ry, a, b;
    Font labelFont = settings.xAxisTitle.font;

    // The title points start at 5 * columns, after the floor lines and the column label points.
    qx = BarSeries.getScreenPoints(xLabelPanel)[5 * columns][0];
    qy = BarSeries.getScreenPoints(xLabelPanel)[5 * columns][1];
    rx = BarSeries.getScreenPoints(xLabelPanel)[5 * columns + 1][0];
    ry = BarSeries.getScreenPoints(xLabelPanel)[5 * columns + 1][1];
    dx = rx - qx;
    dy = ry - qy;
    a = Math.atan2(dy, dx);

    px = BarSeries.getScreenPoints(xLabelPanel)[5 * columns + 2][0];
    py = BarSeries.getScreenPoints(xLabelPanel)[5 * columns + 2][1];
    qx = BarSeries.getScreenPoints(xLabelPanel)[5 * columns + 3][0];
    qy = BarSeries.getScreenPoints(xLabelPanel)[5 * columns + 3][1];
    rx = qx - px;
    ry = qy - py;
    b = Math.atan2(ry, rx);

    AffineTransform affine = new AffineTransform();
    if (Math.abs(a) > Math.PI / 2) {
      affine.rotate(a - Math.PI);
    } else {
      affine.rotate(a);
    }

    if (Math.abs(a) > Math.PI / 2) {
      affine.rotate(Math.PI);
    }

    double r = Math.tan(-(b - a) - Math.PI / 2);
    affine.shear(r, 0.0);

    double l1 = Math.sqrt(dx * dx + dy * dy);
    double l2 = Math.sqrt(rx * rx + ry * ry);
    affine.scale(l1 / scale, l2 / scale);

    labelFont = labelFont.deriveFont(affine);
    g2d.setFont(labelFont);

    if (Math.abs(r) < 5.0) {
      int startX = BarSeries.getScreenPoints(xLabelPanel)[5 * columns][0];
      int startY = BarSeries.getScreenPoints(xLabelPanel)[5 * columns][1];
      String titleText = settings.xAxisTitle.text;
      g2d.setColor(settings.xAxisTitle.color);
      g2d.drawString(titleText, startX, startY);
    }
  }

  /**
   * Works like drawValueAxisLabels for the column labels, sheared against the floor edge from
   * corner 1 to 2, which spans 2 world units along x; each label is left out once the shear
   * reaches 5.
   */
  private void drawXAxisLabels(Graphics2D g2d) {
    if (!settings.showAxes) {
      return;
    }

    Font labelFont = settings.xLabelFontColor.font;
    Color labelColor = settings.xLabelFontColor.color;
    double startX, startY, endX, endY, dx, dy, a, b;

    startX = BarSeries.getScreenPoints(axisPanels[0])[1][0];
    startY = BarSeries.getScreenPoints(axisPanels[0])[1][1];
    endX = BarSeries.getScreenPoints(axisPanels[0])[2][0];
    endY = BarSeries.getScreenPoints(axisPanels[0])[2][1];
    dx = endX - startX;
    dy = endY - startY;
    a = Math.atan2(dy, dx);

    for (int i = 0; i < 3 * columns; i += 3) {
      double x = BarSeries.getScreenPoints(xLabelPanel)[2 * columns + i][0];
      double y = BarSeries.getScreenPoints(xLabelPanel)[2 * columns + i][1];
      double px = BarSeries.getScreenPoints(xLabelPanel)[2 * columns + i + 2][0];
      double py = BarSeries.getScreenPoints(xLabelPanel)[2 * columns + i + 2][1];
      double qx = px - x;
      double qy = py - y;
      b = Math.atan2(qy, qx);

      AffineTransform affine = new AffineTransform();
      affine.rotate(b);

      if (Math.abs(b) > Math.PI / 2) {
        affine.rotate(Math.PI);
      }

      double r = Math.tan(-(a - b) - Math.PI / 2);
      affine.shear(r, 0.0);
      double l1 = Math.sqrt(qx * qx + qy * qy);
      double l2 = Math.sqrt(dx * dx + dy * dy);
      affine.scale(l1 / scale, l2 / (2 * scale));
      labelFont = labelFont.deriveFont(affine);
      g2d.setFont(labelFont);

      if (Math.abs(r) < 5.0) {
        int sx = BarSeries.getScreenPoints(xLabelPanel)[2 * columns + i][0];
        int sy = BarSeries.getScreenPoints(xLabelPanel)[2 * columns + i][1];
        int ex = BarSeries.getScreenPoints(xLabelPanel)[2 * columns + i + 1][0];
        int ey = BarSeries.getScreenPoints(xLabelPanel)[2 * columns + i + 1][1];

        // i / 3 is the column number.
        String labelText = settings.xLabels[i / 3];
        g2d.setColor(labelColor);

        if (Math.abs(b) > Math.PI / 2) {
          g2d.drawString(labelText, ex, ey);
        } else {
          g2d.drawString(labelText, sx, sy);
        }
      }
    }
  }

  /**
   * Works like drawValueAxisTitle for the depth title, with its points at 5 * rows; drawn only
   * when showFloor is set.
   */
  private void drawDepthAxisTitle(Graphics2D g2d) {
    if (!settings.showFloor) {
      return;
    }

    Font labelFont = settings.zAxisTitle.font;
    double dx, dy, px, py, qx, qy, rx, ry, a, b;

    qx = BarSeries.getScreenPoints(depthLabelPanel)[5 * rows][0];
    qy = BarSeries.getScreenPoints(depthLabelPanel)[5 * rows][1];
    rx = BarSeries.getScreenPoints(depthLabelPanel)[5 * rows + 1][0];
    ry = BarSeries.getScreenPoints(depthLabelPanel)[5 * rows + 1][1];
    dx = rx - qx;
    dy = ry - qy;
    a = Math.atan2(dy, dx);

    px = BarSeries.getScreenPoints(depthLabelPanel)[5 * rows + 2][0];
    py = BarSeries.getScreenPoints(depthLabelPanel)[5 * rows + 2][1];
    qx = BarSeries.getScreenPoints(depthLabelPanel)[5 * rows + 3][0];
    qy = BarSeries.getScreenPoints(depthLabelPanel)[5 * rows + 3][1];
    rx = qx - px;
    ry = qy - py;
    b = Math.atan2(ry, rx);

    AffineTransform affine = new AffineTransform();
    if (Math.abs(a) > Math.PI / 2) {
      affine.rotate(a - Math.PI);
    } else {
      affine.rotate(a);
    }

    if (Math.abs(a) > Math.PI / 2) {
      affine.rotate(Math.PI);
    }

    double r = Math.tan(-(b - a) - Math.PI / 2);
    affine.shear(r, 0.0);

    double l1 = Math.sqrt(dx * dx + dy * dy);
    double l2 = Math.sqrt(rx * rx + ry * ry);
    affine.scale(l1 / scale, l2 / scale);

    labelFont = labelFont.deriveFont(affine);
    g2d.setFont(labelFont);

    if (Math.abs(r) < 5.0) {
      int startXp = BarSeries.getScreenPoints(depthLabelPanel)[5 * rows][0];
      int startYp = BarSeries.getScreenPoints(depthLabelPanel)[5 * rows][1];
      String titleText = settings.zAxisTitle.text;
      g2d.setColor(settings.zAxisTitle.color);
      g2d.drawString(titleText, startXp, startYp);
    }
  }

  /**
   * Here a is the label direction and b the floor edge from corner 1 to 6, which spans depthRatio
   * world units once computeCellGeometry has moved the walls; hence depthRatio in the scale, so at
   * depth 1 the edge's projected length is used as it is.
   */
  private void drawDepthAxisLabels(Graphics2D g2d) {
    if (!settings.showFloor) {
      return;
    }

    Font labelFont = settings.zLabelFontColor.font;
    double startX, startY, endX, endY, a, b;

    startX = BarSeries.getScreenPoints(axisPanels[0])[1][0];
    startY = BarSeries.getScreenPoints(axisPanels[0])[1][1];
    endX = BarSeries.getScreenPoints(axisPanels[0])[6][0];
    endY = BarSeries.getScreenPoints(axisPanels[0])[6][1];

    for (int i = 0; i < 3 * rows; i += 3) {
      double x = BarSeries.getScreenPoints(depthLabelPanel)[2 * rows + i][0];
      double y = BarSeries.getScreenPoints(depthLabelPanel)[2 * rows + i][1];
      double px = BarSeries.getScreenPoints(depthLabelPanel)[2 * rows + i + 2][0];
      double py = BarSeries.getScreenPoints(depthLabelPanel)[2 * rows + i + 2][1];
      double qx = px - x;
      double qy = py - y;
      double dx = endX - startX;
      double dy = endY - startY;
      a = Math.atan2(qy, qx);
      b = Math.atan2(dy, dx);

      AffineTransform affine = new AffineTransform();
      affine.rotate(a);

      if (Math.abs(a) > Math.PI / 2) {
        affine.rotate(Math.PI);
      }

      double r = Math.tan(-(b - a) - Math.PI / 2);
      affine.shear(r, 0.0);

      double l1 = Math.sqrt(qx * qx + qy * qy);
      double l2 = Math.sqrt(dx * dx + dy * dy);
      affine.scale(l1 / scale, l2 / (depthRatio * scale));
      labelFont = labelFont.deriveFont(affine);
      g2d.setFont(labelFont);

      if (Math.abs(r) < 5.0) {
        int sx = BarSeries.getScreenPoints(depthLabelPanel)[2 * rows + i][0];
        int sy = BarSeries.getScreenPoints(depthLabelPanel)[2 * rows + i][1];
        int ex = BarSeries.getScreenPoints(depthLabelPanel)[2 * rows + i + 1][0];
        int ey = BarSeries.getScreenPoints(depthLabelPanel)[2 * rows + i + 1][1];

        String labelText = settings.seriesLabels[i / 3];
        g2d.setColor(settings.zLabelFontColor.color);

        if (Math.abs(a) > Math.PI / 2) {
          g2d.drawString(labelText, ex, ey);
        } else {
          g2d.drawString(labelText, sx, sy);
        }
      }
    }
  }

  /**
   * Draws the inner tick lines across the x = -1 wall from the first block of valueAxisVerts,
   * skipping the bottom and top ticks, which lie on the wall's edges: 10 ticks give 9 lines.
   * Nothing is drawn unless showDataLabels is set.
   */
  private void drawValueGridLines(Graphics2D g2d) {
    int k = tickCount + 1;
    if (settings.showDataLabels) {
      for (int i = 0; i < 2 * k; i += 2) {
        if (i > 0 && i < 2 * tickCount) {
          double x1 = BarSeries.getScreenPoints(valueLabelPanel)[i][0];
          double y1 = BarSeries.getScreenPoints(valueLabelPanel)[i][1];
          double x2 = BarSeries.getScreenPoints(valueLabelPanel)[i + 1][0];
          double y2 = BarSeries.getScreenPoints(valueLabelPanel)[i + 1][1];

          g2d.setColor(Color.black);
          g2d.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
        }
      }
    }
  }

  /**
   * Same ticks on the z = -depthRatio / 2 wall, taken from the second block of valueAxisVerts.
   */
  private void drawValueGridLinesBack(Graphics2D g2d) {
    if (settings.showDataLabels) {
      int k = tickCount + 1;
      for (int i = 0; i < 2 * k; i += 2) {

        if (i > 0 && i < 2 * tickCount) {
          double x1 = BarSeries.getScreenPoints(valueLabelPanel)[2 * k + i][0];
          double y1 = BarSeries.getScreenPoints(valueLabelPanel)[2 * k + i][1];
          double x2 = BarSeries.getScreenPoints(valueLabelPanel)[2 * k + i + 1][0];
          double y2 = BarSeries.getScreenPoints(valueLabelPanel)[2 * k + i + 1][1];

          g2d.setColor(Color.black);
          g2d.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
        }
      }
    }
  }

  /**
   * Draws floor lines at the inner column and row borders; index 0 is skipped in both loops
   * because the first column border lies at x = -1 and the first row border on the front edge. Six
   * columns and four series give 5 and 3 lines.
   */
  private void drawFloorGrid(Graphics2D g2d) {
    if (settings.showDataLabels) {
      for (int i = 0; i < 2 * columns; i += 2) {
        if (i > 0) {
          double x1 = BarSeries.getScreenPoints(xLabelPanel)[i][0];
          double y1 = BarSeries.getScreenPoints(xLabelPanel)[i][1];
          double x2 = BarSeries.getScreenPoints(xLabelPanel)[i + 1][0];
          double y2 = BarSeries.getScreenPoints(xLabelPanel)[i + 1][1];

          g2d.setColor(Color.black);
          g2d.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
        }
      }

      for (int i = 0; i < 2 * rows; i += 2) {
        if (i > 0) {
          double x1 = BarSeries.getScreenPoints(depthLabelPanel)[i][0];
          double y1 = BarSeries.getScreenPoints(depthLabelPanel)[i][1];
          double x2 = BarSeries.getScreenPoints(depthLabelPanel)[i + 1][0];
          double y2 = BarSeries.getScreenPoints(depthLabelPanel)[i + 1][1];

          g2d.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
        }
      }
    }
  }

  // Walls facing the viewer are drawn behind the bars, the others as outlines in front
  private void drawScene(Graphics2D g2d) {
    // For floor, side and back wall in slot order, the face on the chart side of each wall: floor
    // face 5, side face 1, back face 0.
    int faceIndices[] = { 5, 1, 0 };

    // Walls are taken in panelOrder, so their sorted depths decide which one covers another.
    for (int i = 0; i < axisPanels.length; i++) {
      int panelIdx = panelOrder[i].index;
      if (axisPanels[panelIdx] == null) {
        continue;
      }

      if (BarSeries.isFacingAt(axisPanels[panelIdx], faceIndices[panelIdx])) {
        // A wall's text and grid lines come right after it, so the bars paint over them.
        axisPanels[panelIdx].drawSurface(g2d, settings.wallFilled);

        if (panelIdx == 0) {
          drawXAxisLabels(g2d);
          drawXAxisTitle(g2d);
          drawDepthAxisLabels(g2d);
          drawDepthAxisTitle(g2d);
          drawFloorGrid(g2d);
        }

        if (panelIdx == 1) {
          drawValueAxisTitle(g2d);
          drawValueAxisLabels(g2d);
          drawValueGridLines(g2d);
        }

        if (panelIdx == 2) {
          drawValueGridLinesBack(g2d);
        }
      }
    }

    for (int i = 0; i < cells.length; i++) {
      int cellIdx = cellOrder[i].index;
      if (cellIdx == -1) {
        continue;
      }
      if (cells[cellIdx] == null)
        continue;

      // Bars below minValue keep their place in the order but are skipped here.
      if (BarSeries.isVisible(cells[cellIdx])) {
        cells[cellIdx].draw(g2d);
      }
    }

    // The hovered bar gets its enlarged label only while raised, on top of all bars.
    if (hoverCell != -1) {
      if (BarSeries.isLabelVisible(cells[hoverCell])) {
        cells[hoverCell].drawValueLabel(g2d, true);
      }
    }

    for (int i = 0; i < axisPanels.length; i++) {
      int panelIdx = panelOrder[i].index;
      if (axisPanels[panelIdx] == null) {
        continue;
      }

      // Walls seen from behind come last, as black outlines only, with their text on top, so the
      // bars stay visible through them.
      if (!BarSeries.isFacingAt(axisPanels[panelIdx], faceIndices[panelIdx])) {
        axisPanels[panelIdx].drawSurface(g2d, false);

        if (panelIdx == 0) {
          drawXAxisLabels(g2d);
          drawXAxisTitle(g2d);
          drawDepthAxisLabels(g2d);
          drawDepthAxisTitle(g2d);
          drawFloorGrid(g2d);
        }

        if (panelIdx == 1) {
          drawValueAxisTitle(g2d);
          drawValueAxisLabels(g2d);
          drawValueGridLines(g2d);
        }

        if (panelIdx == 2) {
          drawValueGridLinesBack(g2d);
        }
      }
    }
  }

  /**
   * Draws a grey square with four red arrows and a centre stop square over the cells that
   * mousePressed tests, and draws the pressed one darker.
   */
  private void drawNavigator(int height, Graphics2D g2d) {
    Polygon pleft, pright, pup, pdown;

    if (navigatorVisible) {
      pleft = new Polygon();
      pright = new Polygon();
      pup = new Polygon();
      pdown = new Polygon();

      pleft.addPoint(0, height - 20 + 5);
      pleft.addPoint(10, height - 20);
      pleft.addPoint(10, height - 20 + 10);
      pleft.addPoint(0, height - 20 + 5);

      pright.addPoint(30, height - 20 + 5);
      pright.addPoint(20, height - 20);
      pright.addPoint(20, height - 20 + 10);
      pright.addPoint(30, height - 20 + 5);

      pup.addPoint(15, height - 30);
      pup.addPoint(10, height - 30 + 10);
      pup.addPoint(20, height - 30 + 10);
      pup.addPoint(15, height - 30);

      pdown.addPoint(15, height);
      pdown.addPoint(10, height - 30 + 20);
      pdown.addPoint(20, height - 30 + 20);
      pdown.addPoint(15, height);

      g2d.setColor(Color.lightGray);
      g2d.fill3DRect(0, height - 30, 30, 30, true);
      g2d.setColor(Color.red);
      g2d.fillPolygon(pleft);
      g2d.fillPolygon(pright);
      g2d.fillPolygon(pup);
      g2d.fillPolygon(pdown);
      g2d.fillRect(12, height - 18, 6, 6);

      // mousePressed sets navButton and mouseReleased puts it back to -1, so a control shows
      // pressed only while held.
      switch (navButton) {
      case 0:
        g2d.setColor(Color.red.darker());
        g2d.fillRect(12, height - 18, 6, 6);
        break;

      case 1:
        g2d.setColor(Color.red.darker());
        g2d.fillPolygon(pleft);
        break;

      case 2:
        g2d.setColor(Color.red.darker());
        g2d.fillPolygon(pright);
        break;

      case 3:
        g2d.setColor(Color.red.darker());
        g2d.fillPolygon(pup);
        break;

      case 4:
        g2d.setColor(Color.red.darker());
        g2d.fillPolygon(pdown);
        break;
      }
    }
  }

  /**
   * One frame: advance and sort the scene, then paint background, walls and bars, legend, titles
   * and navigator, each over the last.
   */
  private void renderScene(Graphics gfx) {
    Dimension currentSize = getSize();
    updateFrame(currentSize.width, currentSize.height);

    Graphics2D g2d = (Graphics2D)gfx;
    // With antialiasing off only text is smoothed.
    if (settings.antialiasing) {
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    } else {
      g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
          RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    if (settings.gradientBackground) {
      g2d.drawImage(gradientImage, 0, 0, currentSize.width, currentSize.height, null);
    }

    // An image background is drawn after the gradient and covers it.
    if (backgroundImage != null) {
      g2d.drawImage(backgroundImage, 0, 0, currentSize.width, currentSize.height, null);
    }

    drawScene(g2d);
    drawLegend(g2d, legendPosition);

    // Titles and their entry effects are tied to showGrid; while it is off, fadeAlpha and the
    // offsets stay where they are.
    if (settings.showGrid) {
      drawSubtitle(g2d, subtitlePosition);
      drawTitle(g2d, titlePosition);

      // The alpha grows 5 per frame, so from 0 it is opaque after 51 frames.
      if (fadeAlpha < 255) {
        fadeAlpha += 5;
      }
      if (fadeAlpha > 255) {
        fadeAlpha = 255;
      }
      if (textOffsetX > 0) {
        textOffsetX -= 10;
      }
      if (textOffsetY > 0) {
        textOffsetY -= 10;
      }
    }

    drawNavigator(currentSize.height, g2d);
  }

  /**
   * Only one thread is started, at the lowest priority.
   */
  public final void start() {
    // A second call while the thread runs does nothing.
    if (animThread == null) {
      animThread = new Thread(this);
      animThread.setPriority(Thread.MIN_PRIORITY);
      animThread.start();
    }
  }

  /**
   * Added back after a removal, the panel animates again.
   */
  public final void addNotify() {
    super.addNotify();
    // Before setSettings nothing starts; start then has to be called once settings is in place.
    if (settings != null) {
      start();
    }
  }

  /**
   * Removed from its window, or with the window closed, the panel ends its animation thread;
   * notifyFrame releases it if it waits for a paint.
   */
  public final void removeNotify() {
    super.removeNotify();
    animThread = null;
    notifyFrame();
  }

  /**
   * Only without the buffer is the window cleared here; with it, paint covers the whole area
   * itself, so the window is not blanked between frames.
   */
  public final void update(Graphics gfx) {
    if (offscreenImage == null) {
      gfx.clearRect(0, 0, getSize().width, getSize().height);
    }
    paint(gfx);
  }

  /**
   * Renders a whole frame on each call, so every paint advances the animation one step, whoever
   * asked for it; the buffer is filled with the background colour first. notifyFrame then lets the
   * animation thread go on.
   */
  public final void paint(Graphics gfx) {
    if (offscreenImage != null) {
      offscreenGraphics.setColor(getBackground());
      offscreenGraphics.fillRect(0, 0, getSize().width, getSize().height);
      renderScene(offscreenGraphics);
      gfx.drawImage(offscreenImage, 0, 0, this);
    } else {
      renderScene(gfx);
    }
    notifyFrame();
  }

  /**
   * Wakes every thread waiting in awaitFrame.
   */
  private synchronized void notifyFrame() {
    frameReady = true;
    notifyAll();
  }

  // Blocks the animation thread until the last requested frame has been painted
  private synchronized void awaitFrame() {
    // An interrupt is ignored and the flag is checked again; removeNotify sets it to end the wait.
    // Clearing the flag afterwards makes the next wait need a fresh paint.
    while (!frameReady) {
      try {
        wait();
      } catch (Exception _ex) {
      }

    }
    frameReady = false;
  }

  /**
   * The buffer is made at the size the panel has when the thread starts, its graphics first, so
   * paint never finds the image without it. Each loop requests a repaint, waits until it has been
   * painted, then sleeps for frameDelay. It ends when removeNotify clears animThread or start sets
   * a new one.
   */
  public final void run() {
    Image image = createImage(getSize().width, getSize().height);
    offscreenGraphics = image.getGraphics();
    offscreenImage = image;
    while (animThread == Thread.currentThread()) {
      // repaint only queues a paint on the event thread; awaitFrame holds this thread until a
      // paint has run, so requests do not pile up.
      repaint();
      awaitFrame();
      if (frameDelay > 0) {
        try {
          // An interrupted sleep just ends the pause early.
          Thread.sleep(frameDelay);
        } catch (InterruptedException _ex) {
        }
      }
    }
  }

  /**
   * Package-level accessors through which each BarSeries reads the chart; rotationStep and tilt
   * are read on every animate, so changes show on the next frame.
   */
  static int getColumns(BarChart3D chart) {
    return chart.columns;
  }

  static int getRows(BarChart3D chart) {
    return chart.rows;
  }

  static ChartOptions getSettings(BarChart3D chart) {
    return chart.settings;
  }

  static double getScale(BarChart3D chart) {
    return chart.scale;
  }

  static double getRotationStep(BarChart3D chart) {
    return chart.rotationStep;
  }

  static double getTilt(BarChart3D chart) {
    return chart.tilt;
  }

  /**
   * Returns the table itself, so a write into it changes what drawValueLabel shows, while bar
   * heights stay as built until setSettings runs again.
   */
  static int[][] getBarValues() {
    return barValues;
  }
}
