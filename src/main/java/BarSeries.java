/*
 * Holds one projected 3D object of the chart, a bar, a wall or a set of label points: its world
 * vertices, a face table, camera and screen coordinates and one Polygon per face. Each animate
 * call rebuilds the rotation from the owner's spin step and tilt and projects every vertex in
 * perspective around the chart origin. draw and drawSurface then fill or outline the faces that
 * the back-face test keeps. The owning BarChart3D reads and changes this state through the static
 * accessors at the end.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.text.DecimalFormat;

public final class BarSeries {

  private boolean visible = true;
  private int faces[][];
  private double vertices[][];
  private int vertexCount, polygonCount = 6;
  private int cellCount;
  private Color sideColors[][] = new Color[3][7];
  /**
   * Indexed by series row and face number; only the first rows entries are filled.
   */
  private Color cellColors[][];
  /**
   * The camera sits on the z axis at z = cameraDistance.
   */
  private double cameraCoords[][], cameraDistance = 5.0;
  private RotationMatrix transform;
  private RotationMatrix tiltMatrix, spinMatrix, rollMatrix;
  private double angle, originX, originY, depthScale;
  private int screenPoints[][];
  private Polygon facePolygons[];
  private int vertexIndex;
  private int index;
  private boolean labelVisible = false, selected = false;
  /**
   * depthOffset counts the lift steps of a selected bar, 0 to 5; fadeTimer counts down the
   * projections of the entry shift.
   */
  private int depthOffset = 0, fadeTimer = 25;
  private final BarChart3D owner;

  public BarSeries(BarChart3D parent, int cellIdx, boolean vis, int faceData[][],
      double vertexData[][], int originXParam, int originYParam) {

    owner = parent;
    // The owner's columns, rows, settings and scale are read here and in project, so they must be
    // set before any BarSeries is built.
    cellCount = BarChart3D.getColumns(owner) * BarChart3D.getRows(owner);
    cellColors = new Color[cellCount][7];
    // animate turns by angle * pi / 4, so the radians of rotateY are counted in eighth turns here.
    angle = BarChart3D.getSettings(owner).rotateY / (Math.PI / 4.0);
    visible = vis;
    faces = faceData;
    vertices = vertexData;
    vertexCount = vertices.length;
    index = cellIdx;
    facePolygons = new Polygon[polygonCount];

    for (int i = 0; i < polygonCount; i++) {
      facePolygons[i] = new Polygon();
    }

    originX = originXParam;
    originY = originYParam;
    cameraCoords = new double[vertexCount][3];
    screenPoints = new int[vertexCount][2];

    // Negative indices mark the chart walls, the others are bars
    if (cellIdx < 0) {
      // Without wallFilled the wall colors stay null, and walls are then drawn only as black
      // outlines. Faces 0 and 3 take the darker shade, 1 and 4 the twice darkened one, and 2 and 5
      // the base color.
      if (BarChart3D.getSettings(parent).wallFilled) {
        for (int i = 0; i < 3; i++) {
          Color baseColor = BarChart3D.getSettings(parent).wallColor;
          sideColors[i][0] = ValueParser.darkened(baseColor);
          sideColors[i][1] = ValueParser.darkenedTwice(baseColor);
          sideColors[i][2] = baseColor;
          sideColors[i][3] = ValueParser.darkened(baseColor);
          sideColors[i][4] = ValueParser.darkenedTwice(baseColor);
          sideColors[i][5] = baseColor;
        }
      }
    } else {
      // Bars get one colour set per series, shaded like the walls: near and far faces darker, the
      // sides darker still, top and bottom in the series colour.
      for (int i = 0; i < BarChart3D.getRows(parent); i++) {
        Color baseColor = BarChart3D.getSettings(parent).seriesColors[i];
        cellColors[i][0] = ValueParser.darkened(baseColor);
        cellColors[i][1] = ValueParser.darkenedTwice(baseColor);
        cellColors[i][2] = baseColor;
        cellColors[i][3] = ValueParser.darkened(baseColor);
        cellColors[i][4] = ValueParser.darkenedTwice(baseColor);
        cellColors[i][5] = baseColor;
      }
    }

    transform = new RotationMatrix();
    tiltMatrix = new RotationMatrix();
    spinMatrix = new RotationMatrix();
    rollMatrix = new RotationMatrix();
    // Projecting now fills cameraCoords and screenPoints, so the owner can read them before the
    // first animate; this call also takes one step off fadeTimer.
    project(originXParam, originYParam);
  }

  private void resetFade() {
    fadeTimer = 25;
  }

  /**
   * Negative indices use sideColors, the others cellColors.
   */
  private Color colorFor(int row, int face) {
    if (index < 0) {
      return sideColors[row][face];
    }
    return cellColors[row][face];
  }

  // Rotates the vertices into camera space and projects them around the given screen origin
  private void project(double originXParam, double originYParam) {
    for (vertexIndex = 0; vertexIndex < vertexCount; vertexIndex++) {

      double x = vertices[vertexIndex][0];
      double y = vertices[vertexIndex][1];
      double z = vertices[vertexIndex][2];

      // Only bars are shifted and clamped; walls and label carriers are projected as given.
      if (index >= 0) {
        // While the entry effect runs, bars are shifted in from the side given by the flags
        if (fadeTimer > 0) {
          // The shift is fadeTimer / 10: 2.5 on the first projection, falling by 0.1 each time
          // until it stops after 25. Only the first bit found, in the order 0x10, 4, 8, 0x40,
          // 0x20, counts.
          if ((BarChart3D.getSettings(owner).effectFlags & 0x10) > 0) {
            z += fadeTimer / 10.0;
          } else if ((BarChart3D.getSettings(owner).effectFlags & 4) > 0) {
            y -= fadeTimer / 10.0;
          } else if ((BarChart3D.getSettings(owner).effectFlags & 8) > 0) {
            y += fadeTimer / 10.0;
          } else if ((BarChart3D.getSettings(owner).effectFlags & 0x40) > 0) {
            z -= fadeTimer / 10.0;
          } else if ((BarChart3D.getSettings(owner).effectFlags & 0x20) > 0) {
            x -= fadeTimer / 10.0;
          }
        }

        // Bars are held at x and z no lower than -1 and y between -1 and 2.5; vertex 8, the depth
        // key, is exempt from the x and z limits.
        if (x < -1.0) {
          if (vertexIndex != 8) {
            x = -1.0;
          }
        }

        if (y < -1.0) {
          y = -1.0;
        } else if (y > 2.5) {
          y = 2.5;
        }

        if (z < -1.0) {
          if (vertexIndex != 8) {
            z = -1.0;
          }
        }
      }

      // Rotated camera coordinates; y is negated because screen y grows downward.
      cameraCoords[vertexIndex][2] = x * transform.matrix[2][0] +
          y * transform.matrix[2][1] + z * transform.matrix[2][2];

      cameraCoords[vertexIndex][0] = x * transform.matrix[0][0] +
          y * transform.matrix[0][1] + z * transform.matrix[0][2];

      cameraCoords[vertexIndex][1] = -x * transform.matrix[1][0] -
          y * transform.matrix[1][1] - z * transform.matrix[1][2];

      // A point beyond the camera is pulled to 0.2 in front of it, keeping depthScale positive.
      if (cameraCoords[vertexIndex][2] > cameraDistance) {
        cameraCoords[vertexIndex][2] = cameraDistance - 0.2;
      }
    }

    for (vertexIndex = 0; vertexIndex < vertexCount; vertexIndex++) {
      // Perspective: a point at camera depth z lands x * scale * 5 / (5 - z) pixels from the
      // origin. With scale 150, x = 1 gives 150 pixels at z = 0 and about 187 at z = 1.
      depthScale = (cameraDistance - cameraCoords[vertexIndex][2]) /
          (BarChart3D.getScale(owner) * cameraDistance);

      screenPoints[vertexIndex][0] = (int)(cameraCoords[vertexIndex][0] /
          depthScale + originXParam);

      screenPoints[vertexIndex][1] = (int)(cameraCoords[vertexIndex][1] /
          depthScale + originYParam);
    }

    // One timer step per projection, the constructor's included.
    if (fadeTimer > 0) fadeTimer--;
  }

  /**
   * Straight-line distance from the camera at (0, 0, cameraDistance); updateFrame sorts by it.
   */
  private double distance(double px, double py, double pz) {
    return Math.sqrt(px * px + py * py + (pz - cameraDistance) *
        (pz - cameraDistance));
  }

  // Back-face test: true when the face's normal points toward the camera
  private boolean isFacing(int face) {
    int v0, v1, v2;
    double normalX, normalY, normalZ, viewX, viewY, viewZ;
    double edges[][] = new double[2][3];
    double normalVector[] = new double[3];
    double viewVector[] = new double[3];

    // The first three listed vertices span the face: the cross product of the edges from v1 is its
    // normal, compared with the line from the camera to v1, so the winding in the face tables
    // decides which side counts as the front.
    v0 = faces[face][2];
    v1 = faces[face][3];
    v2 = faces[face][4];

    edges[0][0] = cameraCoords[v0][0] - cameraCoords[v1][0];
    edges[0][1] = cameraCoords[v0][1] - cameraCoords[v1][1];
    edges[0][2] = cameraCoords[v0][2] - cameraCoords[v1][2];
    edges[1][0] = cameraCoords[v2][0] - cameraCoords[v1][0];
    edges[1][1] = cameraCoords[v2][1] - cameraCoords[v1][1];
    edges[1][2] = cameraCoords[v2][2] - cameraCoords[v1][2];

    normalX = edges[0][1] * edges[1][2] -
        edges[0][2] * edges[1][1];
    normalY = edges[0][2] * edges[1][0] -
        edges[0][0] * edges[1][2];
    normalZ = edges[0][0] * edges[1][1] -
        edges[0][1] * edges[1][0];

    normalVector[0] = normalX;
    normalVector[1] = normalY;
    normalVector[2] = normalZ;

    viewVector[0] = cameraCoords[v1][0];
    viewVector[1] = cameraCoords[v1][1];
    viewVector[2] = cameraCoords[v1][2] - cameraDistance;

    viewX = viewVector[0] * normalVector[0];
    viewY = viewVector[1] * normalVector[1];
    viewZ = viewVector[2] * normalVector[2];

    double dot = viewX + viewY + viewZ;
    return dot < 0;
  }

  /**
   * The transform is rebuilt from scratch each frame, so tilt changes apply at once. The spin is
   * angle * pi / 4 radians, with angle starting at rotateY in eighth turns; an increase of 8 is a
   * full turn.
   */
  public final void animate() {
    // At a step of 0.025 the spin grows by 0.025 * pi / 4 radians, about 1.1 degrees, each frame,
    // so a full turn takes 320 frames.
    angle += BarChart3D.getRotationStep(owner);
    tiltMatrix.rotateX(BarChart3D.getTilt(owner));
    rollMatrix.rotateZ(0.0);
    spinMatrix.rotateY(angle * Math.PI / 4.0);
    transform.matrix = tiltMatrix.multiply(rollMatrix.multiply(spinMatrix.matrix));
    project(originX, originY);
  }

  /**
   * Anchored at vertex 9, the top centre. enlarged selects a font 3 points larger, used for the
   * hover label.
   */
  public final void drawValueLabel(Graphics2D g2d, boolean enlarged) {
    FontMetrics fm;
    String valueText, seriesText, xText, labelText;
    Font labelFont;
    DecimalFormat nf;
    float originalSize = BarChart3D.getSettings(owner).barLabelFont.getSize();

    if (enlarged) {
      labelFont = BarChart3D.getSettings(owner).barLabelFont.deriveFont(originalSize + 3f);
    } else {
      labelFont = BarChart3D.getSettings(owner).barLabelFont;
    }

    fm = g2d.getFontMetrics(labelFont);
    // Meaningful only for bars: the index gives the barValues row and column, so index 13 with 6
    // columns is row 2, column 1.
    int row = index / BarChart3D.getColumns(owner);
    int col = index % BarChart3D.getColumns(owner);

    double dataValue = BarChart3D.getBarValues()[row][col];
    try {
      nf = new DecimalFormat(BarChart3D.getSettings(owner).yLabelFormat);
      valueText = nf.format(dataValue);
    } catch (Exception e) {
      valueText = String.valueOf(dataValue);
      System.out.println(e.getMessage());
    }

    seriesText = BarChart3D.getSettings(owner).seriesLabels[row];
    xText = BarChart3D.getSettings(owner).xLabels[col];

    // Format 1 shows series, column and value; the box is sized to the widest of them
    if (BarChart3D.getSettings(owner).barLabelFormat == 1) {
      int w1 = fm.stringWidth(valueText);
      int w2 = fm.stringWidth(xText);
      int w3 = fm.stringWidth(seriesText);
      // Picks the widest of the three texts; a tie between value and column goes to the column
      // text, a tie with the series text to the series text.
      labelText = (w1 > w2) ? valueText : xText;
      labelText = (Math.max(w1, w2) > w3) ? labelText : seriesText;
    } else {
      labelText = valueText;
    }

    int width = fm.stringWidth(labelText);
    int ascent = fm.getMaxAscent();
    int descent = fm.getMaxDescent();
    int x = screenPoints[9][0];
    int y = screenPoints[9][1];

    g2d.setFont(labelFont);
    if (BarChart3D.getSettings(owner).barLabelFormat == 1) {
      g2d.setColor(Color.yellow);
      // The box holds three lines ending at the value's baseline: with ascent 12 and descent 3 it
      // starts 44 pixels above the anchor and is 49 tall, and each line starts half the widest
      // width left of the anchor.
      g2d.fillRect(x - width / 2 - 2, y - ascent - 2 - 2 * (ascent + descent),
          width + 4, 3 * (ascent + descent) + 4);

      g2d.setColor(Color.black);
      g2d.drawRect(x - width / 2 - 2, y - ascent - 2 - 2 * (ascent + descent),
          width + 4, 3 * (ascent + descent) + 4);

      g2d.setColor(Color.black);
      g2d.drawString(seriesText, x - width / 2, y - 2 * (ascent + descent));
      g2d.drawString(xText, x - width / 2, y - (ascent + descent));
      g2d.drawString(valueText, x - width / 2, y);
    } else {
      g2d.setColor(Color.yellow);
      g2d.fillRect(x - width / 2 - 2, y - ascent - 2, width + 4, ascent + descent + 4);

      g2d.setColor(Color.black);
      g2d.drawRect(x - width / 2 - 2, y - ascent - 2, width + 4, ascent + descent + 4);

      g2d.setColor(Color.black);
      g2d.drawString(valueText, x - width / 2, y);
    }
  }

  /**
   * Fills each face turned toward the camera in its series shade; a bar that has finished rising
   * also draws its normal-size label.
   */
  public final void draw(Graphics2D g2d) {
    int row = index / BarChart3D.getColumns(owner);

    for (int i = 0; i < polygonCount; i++) {
      if (isFacing(i)) {
        drawFace(g2d, i, colorFor(row, i), true);
      }
    }

    if (labelVisible) {
      drawValueLabel(g2d, false);
    }
  }

  /**
   * Filled, only faces turned toward the camera are drawn; unfilled, all six are outlined, so the
   * wall's far side shows too.
   */
  public final void drawSurface(Graphics2D g2d, boolean filled) {
    if (filled) {
      for (int i = 0; i < polygonCount; i++) {
        if (isFacing(i)) {
          drawFace(g2d, i, colorFor(0, i), filled);
        }
      }
    } else {
      for (int i = 0; i < polygonCount; i++) {
        drawFace(g2d, i, colorFor(0, i), filled);
      }
    }
  }

  private void drawFace(Graphics2D g2d, int face, Color color, boolean filled) {

    int x = 0, y = 0;
    facePolygons[face].reset();

    // Entry 0 is the point count; vertex indices start at entry 2, and the last repeats the first
    // to close the outline.
    for (int p = 2; p < faces[face][0] + 2; p++) {
      x = screenPoints[faces[face][p]][0];
      y = screenPoints[faces[face][p]][1];
      facePolygons[face].addPoint(x, y);
    }

    // filled true fills the face, adding a black edge when barFrame is set; false draws only
    // the black edge.
    if (filled) {
      g2d.setColor(color);
      g2d.fillPolygon(facePolygons[face]);

      if (BarChart3D.getSettings(owner).barFrame) {
        g2d.setColor(Color.black);
        g2d.drawPolygon(facePolygons[face]);
      }
    } else {
      g2d.setColor(Color.black);
      g2d.drawPolygon(facePolygons[face]);
    }
  }

  /**
   * Static accessors through which BarChart3D reads and changes this object's state.
   */
  static void resetFadeOf(BarSeries b) {
    b.resetFade();
  }

  static Polygon[] getPolygons(BarSeries b) {
    return b.facePolygons;
  }

  /**
   * Returns the flag it stores, as setLabelVisible does.
   */
  static boolean setSelected(BarSeries b, boolean flag) {
    b.selected = flag;
    return flag;
  }

  static double[][] getCameraCoords(BarSeries b) {
    return b.cameraCoords;
  }

  static double distanceOf(BarSeries b, double px, double py, double pz) {
    return b.distance(px, py, pz);
  }

  static boolean isSelected(BarSeries b) {
    return b.selected;
  }

  static boolean isLabelVisible(BarSeries b) {
    return b.labelVisible;
  }

  static int decreaseDepth(BarSeries b, int amount) {
    b.depthOffset -= amount;
    return b.depthOffset;
  }

  static int increaseDepth(BarSeries b, int amount) {
    b.depthOffset += amount;
    return b.depthOffset;
  }

  static double[][] getVertices(BarSeries b) {
    return b.vertices;
  }

  static int getDepth(BarSeries b) {
    return b.depthOffset;
  }

  static boolean setLabelVisible(BarSeries b, boolean flag) {
    b.labelVisible = flag;
    return flag;
  }

  static int[][] getScreenPoints(BarSeries b) {
    return b.screenPoints;
  }

  static boolean isFacingAt(BarSeries b, int face) {
    return b.isFacing(face);
  }

  static boolean isVisible(BarSeries b) {
    return b.visible;
  }
}
