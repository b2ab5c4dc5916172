/*
 * Turns one solid of the chart (a bar, a wall or an axis vertex list) from model coordinates into
 * screen points and paints its faces. The constructor picks the face colors and projects once.
 * After that, SurfacePlotPanel calls advance once per frame: it adds the panel's viewShift to the
 * spin, rebuilds the orientation with the panel's viewTilt and reprojects, so projected and
 * screenPoints describe the latest frame. isFrontFacing reads projected to cull faces, while draw,
 * drawFaces and drawLabel read screenPoints. The panel also reads or changes vertices,
 * screenPoints, polygons, visible, selected, showLabel and depthOffset directly.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.text.DecimalFormat;

public final class PlotElement {
	/**
	 * Copied from the constructor argument. drawElements skips a bar whose flag is false, which
	 * computeGeometry sets for values below the axis minimum.
	 */
	boolean visible;

	/**
	 * One row per face: point count, face id, then the outline's vertex indices, the last
	 * repeating the first. drawFace reads the count and the indices from column 2 on;
	 * isFrontFacing reads only columns 2 to 4.
	 */
	private int[][] faceIndexes;

	/**
	 * Model {x, y, z} per vertex, held as the panel's own array, so the panel's per-frame lift of
	 * a selected bar changes what the next projection sees.
	 */
	double[][] vertices;

	private int vertexCount;

	private int polygonCount;

	/**
	 * Equals columns × rows and sizes colors; the constructor fills rows 0 to rows − 1, one per
	 * series.
	 */
	private int cellCount;

	/**
	 * Six face colors for elements with a negative index, read from row 0 by drawFaces. They stay
	 * null unless walls are drawn filled, which is also the only case in which drawFaces fills
	 * faces with them.
	 */
	private Color[][] baseColors;

	/**
	 * Six face colors per series row for bars; draw picks the row from elementIndex / columns.
	 */
	private Color[][] colors;

	/**
	 * Depth of the eye on the viewing axis; the projection divides by each point's distance to it.
	 */
	private double eyeDistance;

	/**
	 * Spin, grown by the panel's viewShift on each advance.
	 */
	private double angle;

	/**
	 * Tilt × yaw × spin, replaced on each advance; the constructor's first projection uses the
	 * matrix as RotationMatrix creates it.
	 */
	private RotationMatrix orientation;

	private RotationMatrix tiltRotation;

	private RotationMatrix spinRotation;

	private RotationMatrix yawRotation;

	/**
	 * Rotated coordinates per vertex with y negated; index 2 is depth, growing towards the eye.
	 */
	double[][] projected;

	/**
	 * Pixel position per vertex, truncated to int. Vertex 9 anchors a bar's label, and the axis
	 * lists' entries place labels and grid lines.
	 */
	int[][] screenPoints;

	/**
	 * One reused Polygon per face, refilled by drawFace and tested by the panel's mouse handlers.
	 * A face that was not drawn keeps its earlier outline, or none.
	 */
	Polygon[] polygons;

	private int vertexIndex;

	private double originX;

	private double originY;

	private double depthScale;

	/**
	 * Cell index row × columns + column for bars. Walls get −1, −2 or −3 and axis lists get −999;
	 * any negative value selects baseColors and skips the entrance shift and the clamping.
	 */
	private int elementIndex;

	boolean showLabel;

	/**
	 * Set by mouse presses and cleared by the panel once a lift or drop of five steps ends.
	 */
	boolean selected;

	int depthOffset;

	/**
	 * Entrance frames left. Each projection uses one, so the entrance offset fadeFrames / 10
	 * starts at 2.5 and shrinks by 0.1 per frame to 0.
	 */
	private int fadeFrames;

	private final SurfacePlotPanel owner;

	/**
	 * Fills colors, polygons and buffers, then projects once so screenPoints is valid before the
	 * first advance. A negative index marks a wall or axis list; any other index marks a bar.
	 */
	public PlotElement(SurfacePlotPanel panel, int index,
			boolean visible, int[][] faces,
			double[][] vertices, int originX, int originY) {
		this.owner = panel;

		this.visible = true;
		this.polygonCount = 6;
		this.cellCount = (this.owner.columns * this.owner.rows);
		this.baseColors = new Color[3][7];
		this.colors = new Color[this.cellCount][7];

		this.eyeDistance = 5.0D;
		// advance turns by angle·π/4, so the radians are counted in eighth turns here.
		this.angle = panel.settings.rotateYRadians / (Math.PI / 4.0D);

		this.showLabel = false;
		this.selected = false;
		this.depthOffset = 0;
		this.fadeFrames = 25;

		this.visible = visible;
		this.faceIndexes = faces;
		this.vertices = vertices;
		this.vertexCount = vertices.length;

		this.elementIndex = index;
		this.polygons = new Polygon[this.polygonCount];
		for (int i = 0; i < this.polygonCount; i++) {
			this.polygons[i] = new Polygon();
		}
		this.originX = originX;
		this.originY = originY;

		this.projected = new double[this.vertexCount][3];
		this.screenPoints = new int[this.vertexCount][2];

		// Opposite faces of the box share a shade: faces 0 and 3 get ValueParser.darkened, faces 1
		// and 4 get darkenedTwice, and faces 2 and 5 get the plain color.
		if (index < 0) {
			if (panel.settings.wallFilled) {
				for (int i = 0; i < 3; i++) {
					Color c0 = panel.settings.wallColor;
					this.baseColors[i][0] = ValueParser.darkened(c0);
					this.baseColors[i][1] = ValueParser.darkenedTwice(c0);
					this.baseColors[i][2] = c0;
					this.baseColors[i][3] = ValueParser.darkened(c0);
					this.baseColors[i][4] = ValueParser.darkenedTwice(c0);
					this.baseColors[i][5] = c0;
				}
			}
		} else
			for (int i = 0; i < panel.rows; i++) {
				// A bar gets the shades of every series; draw then picks the row of its own
				// series.
				Color c0 = panel.settings.seriesColors[i];
				this.colors[i][0] = ValueParser.darkened(c0);
				this.colors[i][1] = ValueParser.darkenedTwice(c0);
				this.colors[i][2] = c0;
				this.colors[i][3] = ValueParser.darkened(c0);
				this.colors[i][4] = ValueParser.darkenedTwice(c0);
				this.colors[i][5] = c0;
			}
		this.orientation = new RotationMatrix();
		this.tiltRotation = new RotationMatrix();
		this.spinRotation = new RotationMatrix();
		this.yawRotation = new RotationMatrix();

		// This first projection also uses up one entrance frame.
		projectVertices(originX, originY);
	}

	private Color colorAt(int row, int column) {
		if (this.elementIndex < 0) {
			return this.baseColors[row][column];
		}
		return this.colors[row][column];
	}

	// Rotates the vertices by the current orientation and projects them
	// onto the screen around the given origin; bars are shifted in while
	// the entrance effect runs.
	private void projectVertices(double originX, double originY) {
		for (this.vertexIndex = 0; this.vertexIndex < this.vertexCount; this.vertexIndex++) {
			double x0 = this.vertices[this.vertexIndex][0];
			double y0 = this.vertices[this.vertexIndex][1];
			double z0 = this.vertices[this.vertexIndex][2];

			// Bars only. The first set flag in the order 0x10, 0x4, 0x8, 0x40, 0x20 shifts the
			// local copy by fadeFrames / 10 along +z, −y, +y, −z or −x. The stored vertices stay
			// unchanged, so the shift fades as fadeFrames drops.
			if (this.elementIndex >= 0) {
				if ((this.fadeFrames > 0)
						&& ((this.owner.settings.effectFlags & 0x10) > 0))
					z0 += this.fadeFrames / 10.0D;
				else if ((this.fadeFrames > 0)
						&& ((this.owner.settings.effectFlags & 0x4) > 0))
					y0 -= this.fadeFrames / 10.0D;
				else if ((this.fadeFrames > 0)
						&& ((this.owner.settings.effectFlags & 0x8) > 0))
					y0 += this.fadeFrames / 10.0D;
				else if ((this.fadeFrames > 0)
						&& ((this.owner.settings.effectFlags & 0x40) > 0))
					z0 -= this.fadeFrames / 10.0D;
				else if ((this.fadeFrames > 0)
						&& ((this.owner.settings.effectFlags & 0x20) > 0)) {
					x0 -= this.fadeFrames / 10.0D;
				}
				// Every frame, not only during the entrance, this keeps bars within x ≥ −1, z ≥ −1
				// and −1 ≤ y ≤ 2.5; vertex 8, the depth reference, is exempt from the x and z
				// limits. Example: a −x entrance of 2.5 first squeezes every bar's corners to x =
				// −1, and the bars leave the wall as the offset shrinks.
				if ((x0 < -1.0D) && (this.vertexIndex != 8)) {
					x0 = -1.0D;
				}
				if (y0 < -1.0D)
					y0 = -1.0D;
				else if (y0 > 2.5D)
					y0 = 2.5D;
				if ((z0 < -1.0D) && (this.vertexIndex != 8)) {
					z0 = -1.0D;
				}
			}
			// Row 2 of the orientation gives depth and rows 0 and 1 the screen axes; y is negated
			// because screen y grows downwards.
			this.projected[this.vertexIndex][2] = (x0
					* this.orientation.matrix[2][0] + y0
					* this.orientation.matrix[2][1] + z0
					* this.orientation.matrix[2][2]);
			this.projected[this.vertexIndex][0] = (x0
					* this.orientation.matrix[0][0] + y0
					* this.orientation.matrix[0][1] + z0
					* this.orientation.matrix[0][2]);
			this.projected[this.vertexIndex][1] = (-x0
					* this.orientation.matrix[1][0] - y0
					* this.orientation.matrix[1][1] - z0
					* this.orientation.matrix[1][2]);

			// A depth at or past the eye would make the divisor below zero or zero, so it is
			// pulled to 4.8.
			if (this.projected[this.vertexIndex][2] > this.eyeDistance)
				this.projected[this.vertexIndex][2] = (this.eyeDistance - 0.2D);
		}
		for (this.vertexIndex = 0; this.vertexIndex < this.vertexCount; this.vertexIndex++) {
			// Example: scale 100 gives depthScale 0.01 at depth 0, so x 0.5 lands 50 px right of
			// the origin. At depth 2.5 the divisor is 0.005 and the same x lands 100 px right, so
			// nearer points spread out.
			this.depthScale = ((this.eyeDistance - this.projected[this.vertexIndex][2]) / (this.owner.scale * this.eyeDistance));
			this.screenPoints[this.vertexIndex][0] = (int) (this.projected[this.vertexIndex][0]
					/ this.depthScale + originX);
			this.screenPoints[this.vertexIndex][1] = (int) (this.projected[this.vertexIndex][1]
					/ this.depthScale + originY);
		}
		if (this.fadeFrames > 0)
			this.fadeFrames -= 1;
	}

	/**
	 * Distance of a point from (0, 0, 10); the panel feeds it the projected vertex 8 to order
	 * elements.
	 */
	static double distanceFromEye(double x,
			double y, double z) {
		final double distB = 10.0D;
		return Math.sqrt(x * x + y
				* y + (z - distB)
				* (z - distB));
	}

	// True when the face's normal points towards the eye.
	boolean isFrontFacing(int face) {
		boolean result = false;
		int index0 = this.faceIndexes[face][2];
		int index1 = this.faceIndexes[face][3];
		int index2 = this.faceIndexes[face][4];
		double[][] edges = new double[2][3];
		double[] normal = new double[3];
		double[] toEye = new double[3];

		// Edges run from the face's second outline vertex to its first and third; their cross
		// product is the normal. toEye is that vertex minus the eye point (0, 0, eyeDistance). A
		// negative dot product counts as front-facing, so the winding order in the face tables
		// decides which side is the front.
		edges[0][0] = (this.projected[index0][0] - this.projected[index1][0]);
		edges[0][1] = (this.projected[index0][1] - this.projected[index1][1]);
		edges[0][2] = (this.projected[index0][2] - this.projected[index1][2]);
		edges[1][0] = (this.projected[index2][0] - this.projected[index1][0]);
		edges[1][1] = (this.projected[index2][1] - this.projected[index1][1]);
		edges[1][2] = (this.projected[index2][2] - this.projected[index1][2]);

		normal[0] = (edges[0][1] * edges[1][2] - edges[0][2]
				* edges[1][1]);
		normal[1] = (edges[0][2] * edges[1][0] - edges[0][0]
				* edges[1][2]);
		normal[2] = (edges[0][0] * edges[1][1] - edges[0][1]
				* edges[1][0]);

		toEye[0] = this.projected[index1][0];
		toEye[1] = this.projected[index1][1];
		toEye[2] = (this.projected[index1][2] - this.eyeDistance);

		if (toEye[0] * normal[0]
				+ toEye[1] * normal[1]
				+ toEye[2] * normal[2] < 0.0D)
			result = true;
		else
			result = false;
		return result;
	}

	/**
	 * Adds viewShift to angle, passes viewTilt to the tilt matrix and angle · π/4 to the spin
	 * matrix, rebuilds orientation as tilt × (yaw × spin) and reprojects. Example: viewShift 0.025
	 * over 80 frames adds 2 to angle, a turn of π/2.
	 */
	public final void advance() {
		this.angle += this.owner.viewShift;

		this.tiltRotation.rotateX(this.owner.viewTilt);
		this.yawRotation.rotateZ(0.0D);
		this.spinRotation.rotateY(this.angle * Math.PI / 4.0D);

		this.orientation.matrix = this.tiltRotation
				.multiply(this.yawRotation.multiply(this.spinRotation.matrix));

		projectVertices(this.originX, this.originY);
	}

	/**
	 * Draws a yellow box with black text over vertex 9, the bar's top centre. It shows the
	 * formatted value alone, or, for barLabelFormat 1, three lines of series, category and value.
	 * enlarged adds 3 points to the font size; the panel uses it for the hovered bar.
	 */
	public final void drawLabel(Graphics2D g2d, boolean enlarged) {
		float fontSize = this.owner.settings.barLabelFont.getSize();
		Font font;
		if (enlarged)
			font = this.owner.settings.barLabelFont
					.deriveFont(fontSize + 3.0F);
		else {
			font = this.owner.settings.barLabelFont;
		}

		FontMetrics metrics = g2d.getFontMetrics(font);

		int row = this.elementIndex / this.owner.columns;
		int column = this.elementIndex % this.owner.columns;

		double value = this.owner.settings.data[row][column];
		String valueLabel;
		// A pattern that DecimalFormat rejects falls back to String.valueOf and prints the
		// message, so the label still shows.
		try {
			DecimalFormat decimalFormat = new DecimalFormat(
					this.owner.settings.yLabelFormat);
			valueLabel = decimalFormat.format(value);
		} catch (Exception e) {
			valueLabel = String.valueOf(value);
			System.out.println(e.getMessage());
		}
		String seriesLabel = this.owner.settings.seriesLabels[row];
		String categoryLabel = this.owner.settings.xLabels[column];

		// the widest of the shown lines decides the box width
		String headLabel = valueLabel;
		if (this.owner.settings.barLabelFormat == 1) {
			int seriesLen = metrics.stringWidth(seriesLabel);
			int categoryLen = metrics.stringWidth(categoryLabel);
			int valueLen = metrics.stringWidth(valueLabel);
			// Equal value and category widths pick the category; the series wins only when neither
			// of the other two is wider.
			if (Math.max(valueLen, categoryLen) > seriesLen)
				headLabel = valueLen > categoryLen ? valueLabel : categoryLabel;
			else
				headLabel = seriesLabel;
		}
		int headLen = metrics.stringWidth(headLabel);
		int strAsc = metrics.getMaxAscent();
		int strDes = metrics.getMaxDescent();

		int anchorX = this.screenPoints[9][0];
		int anchorY = this.screenPoints[9][1];
		g2d.setFont(font);
		if (this.owner.settings.barLabelFormat == 1) {
			g2d.setColor(Color.yellow);
			// The three lines stack upwards from the anchor baseline, starting at the box's left
			// inner edge. Example: ascent 10 and descent 3 give 13 px per line, a box top at
			// anchorY − 38 and a height of 43.
			g2d.fillRect(anchorX - headLen / 2 - 2, anchorY - strAsc
					- 2 - 2 * (strAsc + strDes), headLen + 4, 3 * (strAsc + strDes) + 4);
			g2d.setColor(Color.black);
			g2d.drawRect(anchorX - headLen / 2 - 2, anchorY - strAsc
					- 2 - 2 * (strAsc + strDes), headLen + 4, 3 * (strAsc + strDes) + 4);
			g2d.setColor(Color.black);
			g2d.drawString(seriesLabel, anchorX - headLen / 2, anchorY
					- 2 * (strAsc + strDes));
			g2d.drawString(categoryLabel, anchorX - headLen / 2,
					anchorY - (strAsc + strDes));
			g2d.drawString(valueLabel, anchorX - headLen / 2, anchorY);
		} else {
			g2d.setColor(Color.yellow);
			g2d.fillRect(anchorX - headLen / 2 - 2, anchorY - strAsc - 2,
					headLen + 4, strAsc + strDes + 4);
			g2d.setColor(Color.black);
			g2d.drawRect(anchorX - headLen / 2 - 2, anchorY - strAsc - 2,
					headLen + 4, strAsc + strDes + 4);
			g2d.setColor(Color.black);
			g2d.drawString(valueLabel, anchorX - headLen / 2, anchorY);
		}
	}

	/**
	 * Fills the front faces in its series row's shades and skips the rest; a raised bar also gets
	 * its normal-size label.
	 */
	public final void draw(Graphics2D g2d) {
		int row = this.elementIndex / this.owner.columns;
		for (int i = 0; i < this.polygonCount; i++)
			if (isFrontFacing(i))
				drawFace(g2d, i, colorAt(row, i), true);
		if (this.showLabel)
			drawLabel(g2d, false);
	}

	/**
	 * Used for walls, with row 0 of baseColors. Filled mode paints only front faces; outline mode
	 * draws all six faces in black, whether they face the viewer or not.
	 */
	public final void drawFaces(Graphics2D g2d, boolean filled) {
		int i;
		if (filled) {
			for (i = 0; i < this.polygonCount; i++)
				if (isFrontFacing(i))
					drawFace(g2d, i, colorAt(0, i), filled);
		} else
			for (i = 0; i < this.polygonCount; i++)
				drawFace(g2d, i, colorAt(0, i), filled);
	}

	/**
	 * Rebuilds the face's polygon from faceIndexes[face][0] points read from column 2 on. The
	 * black frame on filled faces depends on barFrame.
	 */
	private void drawFace(Graphics2D g2d, int face,
			Color color, boolean filled) {
		int x = 0;
		int y = 0;
		this.polygons[face].reset();
		for (int i = 2; i < this.faceIndexes[face][0] + 2; i++) {
			x = this.screenPoints[this.faceIndexes[face][i]][0];
			y = this.screenPoints[this.faceIndexes[face][i]][1];
			this.polygons[face].addPoint(x, y);
		}
		if (filled) {
			g2d.setColor(color);
			g2d.fillPolygon(this.polygons[face]);
			if (this.owner.settings.barFrame) {
				g2d.setColor(Color.black);
				g2d.drawPolygon(this.polygons[face]);
			}
		} else {
			g2d.setColor(Color.black);
			g2d.drawPolygon(this.polygons[face]);
		}
	}
}
