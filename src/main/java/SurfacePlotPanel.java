/*
 * Shows a rotating 3D bar chart in a Swing panel and runs its animation. setSettings derives the
 * value scale, builds the bar, wall and axis vertices and wraps each set in a PlotElement. start,
 * called from addNotify once settings exist, launches a thread that requests a repaint, waits in
 * awaitFrame until paint signals through notifyFrame, then sleeps frameDelay. Every paint first
 * advances all elements one step and sorts them by depth, then paints walls with their labels and
 * grids, then bars, legend, titles, navigator and watermark. Mouse handlers drag the titles and
 * legend, raise or lower bars, and steer the spin and tilt that advance reads.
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
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Serves as its own thread body, menu listener and mouse listener.
 */
public final class SurfacePlotPanel extends JPanel implements Runnable,
		ActionListener, MouseListener, MouseMotionListener {

	/**
	 * Pause in ms between a finished paint and the next repaint request.
	 */
	private int frameDelay = 75;

	/**
	 * One bar per data cell at index row × columns + column; createElements fills every slot.
	 */
	private PlotElement[] elements;

	/**
	 * Walls: 0 is the floor, 1 the left side and 2 the back, created with element indices −1, −2
	 * and −3. axisRecords refers to them by these positions.
	 */
	private PlotElement[] axisElements;

	/**
	 * Vertex lists from computeAxes. They are projected each frame but never drawn; their
	 * screenPoints place grid lines, tick labels and axis titles.
	 */
	private PlotElement xAxis;

	private PlotElement valueAxis;

	private PlotElement depthAxis;

	// point count, face id, then the vertex indices of the face outline
	private final static int[][] barFaces = {
			{ 5, 1, 0, 1, 2, 3, 0 },
			{ 5, 2, 0, 7, 6, 1, 0 },
			{ 5, 3, 0, 3, 4, 7, 0 },
			{ 5, 4, 5, 6, 7, 4, 5 },
			{ 5, 5, 5, 4, 3, 2, 5 },
			{ 5, 6, 5, 2, 1, 6, 5 },
	};

	/**
	 * The three wall tables repeat barFaces. drawElements tests face 0 of the back wall, face 1 of
	 * the side wall and face 5 of the floor, each being the face that lies on the plot boundary.
	 */
	private final static int[][] backFaces = {
			{ 5, 1, 0, 1, 2, 3, 0 },
			{ 5, 2, 0, 7, 6, 1, 0 },
			{ 5, 3, 0, 3, 4, 7, 0 },
			{ 5, 4, 5, 6, 7, 4, 5 },
			{ 5, 5, 5, 4, 3, 2, 5 },
			{ 5, 6, 5, 2, 1, 6, 5 },
	};

	/**
	 * computeGeometry shifts entries 0 to 7 of this and the two following vertex arrays in place
	 * to the depth of zRange.
	 */
	private double[][] backVertices = { { 1.0, -1.0, -1.0 },
			{ 1.0, 1.0, -1.0 },
			{ -1.0, 1.0, -1.0 },
			{ -1.0, -1.0, -1.0 },
			{ -1.05, -1.05, -1.05 },
			{ -1.05, 1.0, -1.05 },
			{ 1.0, 1.0, -1.05 },
			{ 1.0, -1.05, -1.05 },
			{ 0.0, 0.0, -1.0 }, }; // 8: reference point for depth sorting

	private final static int[][] leftFaces = {
			{ 5, 1, 0, 1, 2, 3, 0 },
			{ 5, 2, 0, 7, 6, 1, 0 },
			{ 5, 3, 0, 3, 4, 7, 0 },
			{ 5, 4, 5, 6, 7, 4, 5 },
			{ 5, 5, 5, 4, 3, 2, 5 },
			{ 5, 6, 5, 2, 1, 6, 5 },
	};

	/**
	 * Left wall: its inner face lies on x = −1, with 0.05 of thickness outward; vertex 8 is the
	 * face centre used for depth sorting.
	 */
	private double[][] sideVertices = { { -1.0, 1.0, 1.0 },
			{ -1.0, -1.0, 1.0 },
			{ -1.05, -1.05, 1.0 },
			{ -1.05, 1.0, 1.0 },
			{ -1.05, 1.0, -1.05 },
			{ -1.05, -1.05, -1.05 },
			{ -1.0, -1.0, -1.0 },
			{ -1.0, 1.0, -1.0 },
			{ -1.0, 0.0, 0.0 }, };

	private final static int[][] bottomFaces = {
			{ 5, 1, 0, 1, 2, 3, 0 },
			{ 5, 2, 0, 7, 6, 1, 0 },
			{ 5, 3, 0, 3, 4, 7, 0 },
			{ 5, 4, 5, 6, 7, 4, 5 },
			{ 5, 5, 5, 4, 3, 2, 5 },
			{ 5, 6, 5, 2, 1, 6, 5 },
	};

	/**
	 * Floor: its inner face lies on y = −1, with 0.05 of thickness below; vertex 8 is its centre.
	 */
	private double[][] baseVertices = { { 1.0, -1.05, 1.0 },
			{ 1.0, -1.0, 1.0 },
			{ -1.0, -1.0, 1.0 },
			{ -1.05, -1.05, 1.0 },
			{ -1.05, -1.05, -1.05 },
			{ -1.0, -1.0, -1.0 },
			{ 1.0, -1.0, -1.0 },
			{ 1.0, -1.05, -1.05 },
			{ 0.0, -1.0, 0.0 }, };

	/**
	 * Every entry refers to the single barFaces table.
	 */
	private int[][][] faceIndexTable;

	/**
	 * Ten vertices per bar, built by computeGeometry: corners 0 to 7, vertex 8 at the bottom
	 * centre for depth, and vertex 9 at the top centre where the label sits.
	 */
	private double[][][] elementVertices;

	private double[][] xAxisVertices;

	private double[][] valueAxisVertices;

	private double[][] depthAxisVertices;

	/**
	 * One-entry face table for the axis lists, which are never drawn.
	 */
	private int[][] axisFaces = { { 1, 1, 1, }, };

	/**
	 * Bars per series, taken from elementCount; rows is the series count.
	 */
	int columns;

	int rows;

	/**
	 * tickCount + 1 formatted values, from minValue upwards in steps of stepSize.
	 */
	private String[] valueLabels;

	private double maxValue;

	private double minValue;

	private double stepSize;

	/**
	 * Intervals on the value axis; grid lines and labels use tickCount + 1 levels.
	 */
	private int tickCount;

	ChartSettings settings;

	/**
	 * Thread running run; clearing or replacing this field ends that thread's loop.
	 */
	private Thread animThread;

	/**
	 * Element index and eye distance per bar, resorted each frame. Drawing walks the array
	 * forwards and hit tests walk it backwards.
	 */
	private BarValue[] elementRecords;

	/**
	 * The same kind of records for the three walls.
	 */
	private BarValue[] axisRecords = new BarValue[3];

	private BarValueComparator depthComparator;

	/**
	 * Screen point that the projection is centred on.
	 */
	private Point viewCenter;

	/**
	 * Pixels per model unit at depth 0; text widths divided by it become model lengths.
	 */
	double scale;

	private Image backImage;

	/**
	 * Spin added to each element's angle per frame, in eighth turns: 0.025 turns the chart by
	 * π/160 rad per frame.
	 */
	double viewShift = 0.0;

	/**
	 * Tilt in radians about the x axis, taken from rotateXRadians and stepped by 0.05 with the
	 * navigator.
	 */
	double viewTilt = 0.0;

	private Point titlePosition;

	private Point subtitlePosition;

	private Point legendPosition;

	/**
	 * Alpha shared by title and subtitle; it rises by 5 per frame up to 255.
	 */
	private int titleAlpha = 0;
	private int titleOffsetLeft = 0;
	private int titleOffsetRight = 0;

	private int elementCount;

	/**
	 * Per bar, whether its value reaches minValue; it becomes the element's visible flag.
	 */
	private boolean[] aboveMinimum;

	/**
	 * Screen box of the title as last drawn, used for press tests.
	 */
	private Polygon titleArea = new Polygon();

	private Polygon subtitleArea = new Polygon();

	private Polygon legendArea = new Polygon();

	/**
	 * One square per series swatch, refreshed by drawLegend.
	 */
	private Polygon[] legendAreas;

	/**
	 * Series row picked through the legend; it only counts while seriesSelected is true.
	 */
	private int selectedSeries = -1;

	private boolean seriesSelected = false;

	private boolean draggingTitle = false;

	private boolean draggingSubtitle = false;

	private int titleAnchorX;

	private int titleAnchorY;

	private int subtitleAnchorX;

	private int subtitleAnchorY;

	private boolean draggingLegend = false;

	private int legendAnchorX;

	private int legendAnchorY;

	private JPopupMenu popupMenu;

	private JMenuItem menuItem;

	private boolean navigatorVisible = false;

	/**
	 * Bar under the mouse as found by mouseMoved, or −1 for none.
	 */
	private int hoveredElement = -1;

	/**
	 * Navigator control being held: 0 stop, 1 left, 2 right, 3 up, 4 down, −1 none. drawNavigator
	 * darkens the held control.
	 */
	private int pressedButton = -1;

	/**
	 * Depth span of the bar block: 1 for up to two series, else 2. The walls are moved to match
	 * it.
	 */
	private double zRange = 2.0;

	/**
	 * Gradient background, pre-rendered at the size setSettings saw.
	 */
	private Image gradientImage = null;

	/**
	 * Set by the animation thread and read by paint on the event thread.
	 */
	private volatile Image offscreenImage = null;

	private Graphics offscreenGraphics = null;

	/**
	 * Set by notifyFrame when a paint has finished and cleared by awaitFrame; both hold this
	 * object's monitor.
	 */
	private boolean frameReady;

	// Reads the settings, prepares scale, bar and axis geometry and
	// creates the drawable elements and the popup menu.
	public final void setSettings(ChartSettings newSettings) {
		Dimension size;
		int chartWidth = (size = getSize()).width;
		int chartHeight = size.height;
		this.settings = newSettings;
		this.columns = this.settings.elementCount;
		this.rows = this.settings.seriesCount;

		// A saved chart position of (0, 0) counts as unset and centres the chart in the current
		// size, which is zero before the panel is laid out.
		this.viewCenter = this.settings.getChartPos();
		if ((this.viewCenter.x == 0) && (this.viewCenter.y == 0))
			this.viewCenter = new Point(chartWidth / 2, chartHeight / 2);

		// An unset legend position defaults to three quarters across and two thirds down, for
		// example (600, 400) in an 800 × 600 panel. A set position is the settings' own Point,
		// which mouseDragged then moves.
		this.legendPosition = this.settings.legendPos;
		if ((this.legendPosition.x == 0) && (this.legendPosition.y == 0))
			this.legendPosition = new Point(3 * chartWidth / 4, 2 * chartHeight / 3);

		// backImage here is still the one kept from an earlier call; this call's bgImage is taken
		// further down.
		if (this.backImage != null)
			this.settings.bgTwoColors = false;

		// A vertical gradient from bgColor1 at the top to bgColor2 at the bottom, painted once
		// into an image. createImage gives null while the panel is not displayable, so this path
		// needs a shown panel.
		if (this.settings.bgTwoColors) {
			Color color1 = this.settings.bgColor1;
			Color color2 = this.settings.bgColor2;
			GradientPaint gradient = new GradientPaint(0.0F, 0.0F, color1,
					0.0F, chartHeight, color2);
			this.gradientImage = createImage(getSize().width, getSize().height);
			Graphics2D image = (Graphics2D) this.gradientImage.getGraphics();
			image.setPaint(gradient);
			image.fillRect(0, 0, size.width, size.height);
		}

		// computeScale runs first because computeGeometry and computeAxes need minValue, maxValue,
		// tickCount and valueLabels.
		computeScale();

		this.elementCount = (this.columns * this.rows);
		this.elements = new PlotElement[this.elementCount];
		this.axisElements = new PlotElement[3];
		// scale has to be in place before computeAxes divides label widths by it.
		this.scale = this.settings.scale;

		if (this.rows <= 2)
			this.zRange = 1.0;
		else
			this.zRange = 2.0;

		this.elementRecords = new BarValue[this.elementCount];
		this.legendAreas = new Polygon[this.rows];
		for (int i = 0; i < this.rows; i++)
			this.legendAreas[i] = new Polygon();

		this.titlePosition = this.settings.titleLabel.position;
		this.subtitlePosition = this.settings.subtitleLabel.position;

		if (this.settings.bgImage != null) {
			this.backImage = this.settings.bgImage;
		}
		this.viewTilt = this.settings.rotateXRadians;

		// Effect bit 1 spins the chart one way and bit 2 the other way from the first frame; bit 1
		// wins if both are set.
		if ((this.settings.effectFlags & 1) > 0)
			this.viewShift = -0.025D;
		else if ((this.settings.effectFlags & 2) > 0)
			this.viewShift = 0.025D;
		else
			this.viewShift = 0.0D;

		computeGeometry();
		computeAxes();

		// Bit 1 fades the titles in from alpha 0, reaching 255 after 51 frames.
		if ((this.settings.titleEffect & 1) > 0)
			this.titleAlpha = 0;
		else
			this.titleAlpha = 255;
		// Bit 2 starts the titles 300 px to the left and bit 4 starts them 300 px to the right.
		// Each slides 10 px per frame, 30 frames in all, and only one of the two applies.
		if ((this.settings.titleEffect & 2) > 0)
			this.titleOffsetLeft = 300;
		else if ((this.settings.titleEffect & 4) > 0)
			this.titleOffsetRight = 300;

		// Elements hold the vertex arrays by reference, so they are created only after the
		// geometry and axes are built.
		createElements(this.viewCenter.x, this.viewCenter.y);
		setBackground(this.settings.bgColor1);
		// Fresh records; the sort in updateDepthOrder reorders them each frame.
		for (int i = 0; i < this.axisElements.length; i++) {
			this.axisRecords[i] = new BarValue();
		}
		for (int i = 0; i < this.elements.length; i++) {
			this.elementRecords[i] = new BarValue();
		}
		this.depthComparator = new BarValueComparator();
		// Removed first, so a later call does not register the panel twice.
		removeMouseListener(this);
		removeMouseMotionListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);

		// A new popup menu is built on each call; actionPerformed tells the two items apart by
		// their text.
		this.popupMenu = new JPopupMenu("General");
		this.menuItem = new JMenuItem("Show Navigator");
		this.menuItem.addActionListener(this);
		this.popupMenu.add(this.menuItem);
		this.menuItem = new JMenuItem("Hide Navigator");
		this.menuItem.addActionListener(this);
		this.popupMenu.add(this.menuItem);
	}

	/**
	 * Only the two menu items register this listener, so the source is cast to JMenuItem.
	 */
	public final void actionPerformed(ActionEvent event) {
		JMenuItem source;
		String menuText;
		if ((menuText = (source = (JMenuItem) event
				.getSource()).getText()).equals("Show Navigator")) {
			this.navigatorVisible = true;
			return;
		}
		if (menuText.equals("Hide Navigator")) {
			this.navigatorVisible = false;
			return;
		}
	}

	/**
	 * Derives the value-axis range, step, tick count and the tickCount + 1 tick labels. yMax and
	 * yIntervals equal to -1 mean not set.
	 */
	private void computeScale() {
		// dataMax and dataMin start at 0, so an automatic range always includes zero.
		double dataMax = 0.0D;
		double dataMin = 0.0D;
		double testScale = 1.0D;
		double roundScale = 0.0D;

		this.maxValue = this.settings.yMax;
		this.minValue = this.settings.yMin;
		this.stepSize = this.settings.yIntervals;

		if ((this.settings.autoYScale) || (this.maxValue == -1.0D)) {
			for (int r = 0; r < this.rows; r++) {
				for (int c = 0; c < this.columns; c++) {
					if (this.settings.data[r][c] > dataMax) {
						dataMax = this.settings.data[r][c];
					}
					if (this.settings.data[r][c] < dataMin)
						dataMin = this.settings.data[r][c];
				}
			}
			// roundScale becomes one tenth of the first power of ten, from 10 up to 10^10, that
			// exceeds dataMax. Example: dataMax 347 divides to 34, then 3, then 0 at 1000, so
			// roundScale is 100.
			for (int i = 0; i < 10; i++) {
				testScale *= 10.0D;
				if ((int) (dataMax / testScale) == 0) {
					roundScale = testScale / 10.0D;
					break;
				}
			}
			// Example: dataMax 347 and dataMin −23 give maxValue 400 and minValue −100, hence
			// stepSize 50 and labels −100, −50 … 400.
			this.maxValue = (roundScale * Math.ceil(dataMax / roundScale));
			this.minValue = dataMin;
			if (dataMin < 0.0D) {
				this.minValue = (roundScale * Math.floor(dataMin / roundScale));
			}
			// Values that are all 0 leave no range, so the top is one unit up.
			if (this.maxValue == this.minValue)
				this.maxValue = roundScale;
			this.stepSize = ((this.maxValue - this.minValue) / 10.0D);
			this.tickCount = 10;
		} else if (this.stepSize != -1.0D) {
			// With an explicit step, a range that is not a whole number of steps has its top
			// raised to the next step. Example: min 0, max 95 and step 20 leave 15 over, so max
			// becomes 100 and tickCount 5.
			if ((this.maxValue - this.minValue) % this.stepSize > 0.0D) {
				this.maxValue = (this.minValue + this.stepSize * Math
						.ceil((this.maxValue - this.minValue) / this.stepSize));
				this.tickCount = ((int) ((this.maxValue - this.minValue) / this.stepSize));
			} else {
				this.tickCount = ((int) ((this.maxValue - this.minValue) / this.stepSize));
			}
		} else {
			// With yMax set but no interval given, the range is split into 10.
			this.stepSize = ((this.maxValue - this.minValue) / 10.0D);
			this.tickCount = 10;
		}

		// A pattern that DecimalFormat rejects falls back to String.valueOf for each label and
		// prints the message.
		this.valueLabels = new String[this.tickCount + 1];
		for (int i = 0; i < this.tickCount + 1; i++) {
			double currentYValue = this.minValue + i * this.stepSize;
			try {
				DecimalFormat decimalFormat = new DecimalFormat(
						this.settings.yLabelFormat);
				this.valueLabels[i] = decimalFormat.format(currentYValue);
			} catch (Exception e) {
				this.valueLabels[i] = String.valueOf(currentYValue);
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * Builds the ten vertices of every bar into elementVertices together with the visible flags,
	 * then fits the wall arrays to zRange.
	 */
	private void computeGeometry() {
		this.aboveMinimum = new boolean[this.elementCount];
		this.faceIndexTable = new int[this.elementCount][6][7];
		this.elementVertices = new double[this.elementCount][10][3];

		// Column c owns x from −1 + c·xStep to −1 + (c + 1)·xStep, and its bar fills the part from
		// 20% to 80%. Example with 4 columns: xStep is 0.5, column 0 spans −0.9 to −0.6 and its
		// centre is −0.75.
		double xStep = 2.0D / this.columns;
		double zStep = this.zRange / this.rows;
		double xRight = -1.0D + 0.8D * (2.0D / this.columns);
		double xLeft = -1.0D + 0.2D * (2.0D / this.columns);
		double xMid = -1.0D + 0.5D * (2.0D / this.columns);

		// Row r is laid out the same way in z, going back from the front edge at zRange / 2.
		// Example with 3 series and zRange 2: zStep is 2/3, and row 0 runs from z 0.87 at the
		// front to 0.47 at the back.
		double zFar = this.zRange / 2.0D - 0.8D * (this.zRange / this.rows);
		double zNear = this.zRange / 2.0D - 0.2D * (this.zRange / this.rows);
		double zMid = this.zRange / 2.0D - 0.5D * (this.zRange / this.rows);

		// Corners 0 to 3 are at the front and 4 to 7 at the back, in the order the face tables
		// expect. Only x and z are taken from here; y is set per bar below.
		double[][] barShape = {
				{ xRight, -1.0D, zNear },
				{ xRight, 2.0D, zNear },
				{ xLeft, 2.0D, zNear },
				{ xLeft, -1.0D, zNear },
				{ xLeft, -1.0D, zFar },
				{ xLeft, 2.0D, zFar },
				{ xRight, 2.0D, zFar },
				{ xRight, -1.0D, zFar },
				{ xMid, -1.0D, zMid },
				{ xMid, 2.0D, zMid } };
		// Same x and z per vertex as barShape; its y entries are also overwritten below.
		double[][] negBarShape = {
				{ xRight, 2.0D, zNear },
				{ xRight, -1.0D, zNear },
				{ xLeft, -1.0D, zNear },
				{ xLeft, 2.0D, zNear },
				{ xLeft, 2.0D, zFar },
				{ xLeft, -1.0D, zFar },
				{ xRight, -1.0D, zFar },
				{ xRight, 2.0D, zFar },
				{ xMid, -1.0D, zMid },
				{ xMid, 2.0D, zMid } };

		for (int index = 0; index < this.elementCount; index++) {
			this.faceIndexTable[index] = barFaces;
		}

		// indent is the model y of zero, or the floor when the range does not reach below zero.
		// Example: min −50 and max 150 put it at −1 + 2·50/200 = −0.5.
		double indent = -1.0D;
		if (this.minValue < 0.0D)
			indent += 2.0D * (0.0D - this.minValue)
					/ (this.maxValue - this.minValue);

		for (int r = 0; r < this.rows; r++)
			for (int c = 0; c < this.columns; c++) {
				int index = r * this.columns + c;
				double elementValue;
				if ((elementValue = this.settings.data[r][c]) >= this.minValue)
					this.aboveMinimum[index] = true;
				else
					this.aboveMinimum[index] = false;
				// Above a positive minimum, the bar grows from the floor by value − min; otherwise
				// it grows from the zero line by the value itself.
				double barHeight;
				if (this.minValue > 0.0D)
					barHeight = elementValue - this.minValue;
				else
					barHeight = elementValue;
				// Heights map the full range onto 2 model units. Example, continuing with min −50
				// and max 150: value 100 tops out at −0.5 + 2·100/200 = 0.5.
				if (elementValue >= 0.0D) {
					for (int i = 0; i < 10; i++) {
						this.elementVertices[index][i][0] = (barShape[i][0] + c
								* xStep);
						this.elementVertices[index][i][2] = (barShape[i][2] - r
								* zStep);
					}
					this.elementVertices[index][0][1] = indent;
					this.elementVertices[index][1][1] = (indent + 2.0D
							* barHeight / (this.maxValue - this.minValue));
					this.elementVertices[index][2][1] = (indent + 2.0D
							* barHeight / (this.maxValue - this.minValue));
					this.elementVertices[index][3][1] = indent;
					this.elementVertices[index][4][1] = indent;
					this.elementVertices[index][5][1] = (indent + 2.0D
							* barHeight / (this.maxValue - this.minValue));
					this.elementVertices[index][6][1] = (indent + 2.0D
							* barHeight / (this.maxValue - this.minValue));
					this.elementVertices[index][7][1] = indent;
					this.elementVertices[index][8][1] = indent;
					this.elementVertices[index][9][1] = (indent + 2.0D
							* barHeight / (this.maxValue - this.minValue));
				} else {
					// Negative bars hang down from indent. Corners 1, 2, 5 and 6 stay on the zero
					// line while 0, 3, 4 and 7 go down, so the lower corners keep the same indices
					// as in the positive case; vertices 8 and 9 both stay on the zero line.
					for (int i = 0; i < 10; i++) {
						this.elementVertices[index][i][0] = (negBarShape[i][0] + c
								* xStep);
						this.elementVertices[index][i][2] = (negBarShape[i][2] - r
								* zStep);
					}
					this.elementVertices[index][1][1] = indent;
					this.elementVertices[index][0][1] = (indent + 2.0D
							* barHeight / (this.maxValue - this.minValue));
					this.elementVertices[index][3][1] = (indent + 2.0D
							* barHeight / (this.maxValue - this.minValue));
					this.elementVertices[index][2][1] = indent;
					this.elementVertices[index][5][1] = indent;
					this.elementVertices[index][4][1] = (indent + 2.0D
							* barHeight / (this.maxValue - this.minValue));
					this.elementVertices[index][7][1] = (indent + 2.0D
							* barHeight / (this.maxValue - this.minValue));
					this.elementVertices[index][6][1] = indent;
					this.elementVertices[index][8][1] = indent;
					this.elementVertices[index][9][1] = indent;
				}
			}
		// The wall arrays are changed in place. Every z of 1, -1 or -1.05 moves towards the centre
		// by the gap between the walls' half depth, side corner 0, and zRange / 2: half a unit for
		// zRange 1 the first time, and nothing when a later call keeps the depth. Only corners 0
		// to 7 move; vertex 8 keeps its z.
		double shift = this.sideVertices[0][2] - this.zRange / 2.0D;
		if (shift != 0.0D) {
			for (int i = 0; i < 8; i++) {
				this.sideVertices[i][2] += (this.sideVertices[i][2] < 0.0D ? shift
						: -shift);
				this.backVertices[i][2] += (this.backVertices[i][2] < 0.0D ? shift
						: -shift);
				this.baseVertices[i][2] += (this.baseVertices[i][2] < 0.0D ? shift
						: -shift);
			}
		}
	}

	/**
	 * Returns the widest label in pixels for the given font, or 0 for an empty array.
	 */
	private int measureMaxWidth(String[] labels, Font font) {
		int localWidth;
		int currentWidth = localWidth = 0;
		FontMetrics metrics = getFontMetrics(font);
		for (int i = 0; i < labels.length; i++) {
			if ((currentWidth = metrics.stringWidth(labels[i])) > localWidth)
				localWidth = currentWidth;
		}
		return localWidth;
	}

	/**
	 * Lays out the three axis vertex lists, which are used only for their projected positions.
	 * Each list holds grid line endpoints, a start, end and direction point per tick label, and a
	 * start, end and two direction points for the axis title. Text widths divided by scale become
	 * model lengths, so each end point falls where its text ends.
	 */
	private void computeAxes() {
		// Sizes: per column, 2 grid points and 3 label points, plus 4 title points; per tick, 2
		// side-grid, 2 back-grid and 3 label points, plus 4; per series, 2 grid and 3 label
		// points, plus 4.
		this.xAxisVertices = new double[5 * this.columns + 4][3];
		this.valueAxisVertices = new double[7 * (this.tickCount + 1) + 4][3];
		this.depthAxisVertices = new double[5 * this.rows + 4][3];

		double xStep = 2.0D / this.columns;
		double zStep = this.zRange / this.rows;
		double xMid = -1.0D + 0.5D * (2.0D / this.columns);
		double zMid = this.zRange / 2.0D - 0.5D * (this.zRange / this.rows);

		// Column boundaries across the floor, from the front edge at zRange / 2 to the back edge.
		for (int c = 0; c < this.columns; c++) {
			this.xAxisVertices[(2 * c)][0] = (-1.0D + c * xStep);
			this.xAxisVertices[(2 * c)][1] = -1.0D;
			this.xAxisVertices[(2 * c)][2] = (this.zRange / 2.0D);
			this.xAxisVertices[(2 * c + 1)][0] = (-1.0D + c * xStep);
			this.xAxisVertices[(2 * c + 1)][1] = -1.0D;
			this.xAxisVertices[(2 * c + 1)][2] = (-this.zRange / 2.0D);
		}
		FontMetrics fontMetrics;
		// Per column: the label start 0.1 in front of the floor, the label end after the text
		// width, and a point 1 unit out from the start that gives the label direction.
		for (int c = 0; c < this.columns; c++) {
			int xLabelLength = (fontMetrics = getFontMetrics(
					this.settings.xLabelFontColor.font)).stringWidth(this.settings.xLabels[c]);
			this.xAxisVertices[(2 * this.columns + 3 * c)][0] = (xMid + c
					* xStep);
			this.xAxisVertices[(2 * this.columns + 3 * c)][1] = -1.0D;
			this.xAxisVertices[(2 * this.columns + 3 * c)][2] = (this.zRange / 2.0D + 0.1D);
			this.xAxisVertices[(2 * this.columns + 3 * c + 1)][0] = (xMid + c
					* xStep);
			this.xAxisVertices[(2 * this.columns + 3 * c + 1)][1] = -1.0D;
			this.xAxisVertices[(2 * this.columns + 3 * c + 1)][2] = (this.zRange / 2.0D + 0.2D + xLabelLength
					/ this.scale);
			this.xAxisVertices[(2 * this.columns + 3 * c + 2)][0] = (xMid + c
					* xStep);
			this.xAxisVertices[(2 * this.columns + 3 * c + 2)][1] = -1.0D;
			this.xAxisVertices[(2 * this.columns + 3 * c + 2)][2] = (this.zRange / 2.0D + 0.1D + 1.0D);
		}
		// The title starts half its width left of x = 0, so it is centred, and sits beyond the
		// widest column label. The two points at z 1 and 2 give the floor's depth direction for
		// the shear.
		int localWidth = measureMaxWidth(this.settings.xLabels,
				this.settings.xLabelFontColor.font);
		fontMetrics = getFontMetrics(this.settings.xAxisTitle.font);
		int xTitleLength = fontMetrics.stringWidth(this.settings.xAxisTitle.text);
		this.xAxisVertices[(5 * this.columns)][0] = (-xTitleLength
				/ (2.0D * this.scale));
		this.xAxisVertices[(5 * this.columns)][1] = -1.0D;
		this.xAxisVertices[(5 * this.columns)][2] = (this.zRange / 2.0D + 0.5D + localWidth
				/ this.scale);
		this.xAxisVertices[(5 * this.columns + 1)][0] = (-xTitleLength
				/ (2.0D * this.scale) + 1.0D);
		this.xAxisVertices[(5 * this.columns + 1)][1] = -1.0D;
		this.xAxisVertices[(5 * this.columns + 1)][2] = (this.zRange / 2.0D + 0.5D + localWidth
				/ this.scale);
		this.xAxisVertices[(5 * this.columns + 2)][0] = 0.0D;
		this.xAxisVertices[(5 * this.columns + 2)][1] = -1.0D;
		this.xAxisVertices[(5 * this.columns + 2)][2] = 1.0D;
		this.xAxisVertices[(5 * this.columns + 3)][0] = 0.0D;
		this.xAxisVertices[(5 * this.columns + 3)][1] = -1.0D;
		this.xAxisVertices[(5 * this.columns + 3)][2] = 2.0D;

		// The ticks split the 2 model units of height, so 10 ticks give 0.2 per step.
		double yStep = 2.0D / this.tickCount;

		// Side-wall grid points at x = −1, from the front edge to the back edge.
		for (int t = 0; t < this.tickCount + 1; t++) {
			this.valueAxisVertices[(2 * t)][0] = -1.0D;
			this.valueAxisVertices[(2 * t)][1] = (-1.0D + t * yStep);
			this.valueAxisVertices[(2 * t)][2] = (this.zRange / 2.0D);
			this.valueAxisVertices[(2 * t + 1)][0] = -1.0D;
			this.valueAxisVertices[(2 * t + 1)][1] = (-1.0D + t * yStep);
			this.valueAxisVertices[(2 * t + 1)][2] = (-this.zRange / 2.0D);
		}
		// Back-wall grid points at z = −zRange / 2, from x −1 to 1.
		for (int t = 0; t < this.tickCount + 1; t++) {
			this.valueAxisVertices[(2 * (this.tickCount + 1) + 2 * t)][0] = -1.0D;
			this.valueAxisVertices[(2 * (this.tickCount + 1) + 2 * t)][1] = (-1.0D + t * yStep);
			this.valueAxisVertices[(2 * (this.tickCount + 1) + 2 * t)][2] = (-this.zRange / 2.0D);
			this.valueAxisVertices[(2 * (this.tickCount + 1) + 2 * t + 1)][0] = 1.0D;
			this.valueAxisVertices[(2 * (this.tickCount + 1) + 2 * t + 1)][1] = (-1.0D + t
					* yStep);
			this.valueAxisVertices[(2 * (this.tickCount + 1) + 2 * t + 1)][2] = (-this.zRange / 2.0D);
		}
		// Tick labels sit at x = −1 just in front of the block and run forward in z, 0.15 plus the
		// text width long.
		for (int t = 0; t < this.tickCount + 1; t++) {
			int yLabelLength = (fontMetrics = getFontMetrics(
					this.settings.yLabelFontColor.font)).stringWidth(this.valueLabels[t]);
			this.valueAxisVertices[(4 * (this.tickCount + 1) + 3 * t)][0] = -1.0D;
			this.valueAxisVertices[(4 * (this.tickCount + 1) + 3 * t)][1] = (-1.0D + t
					* yStep);
			this.valueAxisVertices[(4 * (this.tickCount + 1) + 3 * t)][2] = (this.zRange / 2.0D + 0.1D);
			this.valueAxisVertices[(4 * (this.tickCount + 1) + 3 * t + 1)][0] = -1.0D;
			this.valueAxisVertices[(4 * (this.tickCount + 1) + 3 * t + 1)][1] = (-1.0D + t
					* yStep);
			this.valueAxisVertices[(4 * (this.tickCount + 1) + 3 * t + 1)][2] = (this.zRange / 2.0D + 0.15D + yLabelLength
					/ this.scale);
			this.valueAxisVertices[(4 * (this.tickCount + 1) + 3 * t + 2)][0] = -1.0D;
			this.valueAxisVertices[(4 * (this.tickCount + 1) + 3 * t + 2)][1] = (-1.0D + t
					* yStep);
			this.valueAxisVertices[(4 * (this.tickCount + 1) + 3 * t + 2)][2] = (this.zRange / 2.0D + 0.1D + 1.0D);
		}
		localWidth = measureMaxWidth(this.valueLabels,
				this.settings.yLabelFontColor.font);
		fontMetrics = getFontMetrics(this.settings.yAxisTitle.font);
		int yTitleLength = fontMetrics.stringWidth(this.settings.yAxisTitle.text);
		// The title runs downward in y from half its width above 0 and sits beyond the widest tick
		// label; the last two points give the z direction.
		this.valueAxisVertices[(7 * (this.tickCount + 1))][0] = -1.0D;
		this.valueAxisVertices[(7 * (this.tickCount + 1))][1] = (yTitleLength
				/ (2.0D * this.scale));
		this.valueAxisVertices[(7 * (this.tickCount + 1))][2] = (this.zRange / 2.0D + 0.5D + localWidth
				/ this.scale);
		this.valueAxisVertices[(7 * (this.tickCount + 1) + 1)][0] = -1.0D;
		this.valueAxisVertices[(7 * (this.tickCount + 1) + 1)][1] = (yTitleLength
				/ (2.0D * this.scale) - 1.0D);
		this.valueAxisVertices[(7 * (this.tickCount + 1) + 1)][2] = (this.zRange / 2.0D + 0.5D + localWidth
				/ this.scale);
		this.valueAxisVertices[(7 * (this.tickCount + 1) + 2)][0] = -1.0D;
		this.valueAxisVertices[(7 * (this.tickCount + 1) + 2)][1] = 0.0D;
		this.valueAxisVertices[(7 * (this.tickCount + 1) + 2)][2] = 1.0D;
		this.valueAxisVertices[(7 * (this.tickCount + 1) + 3)][0] = -1.0D;
		this.valueAxisVertices[(7 * (this.tickCount + 1) + 3)][1] = 0.0D;
		this.valueAxisVertices[(7 * (this.tickCount + 1) + 3)][2] = 2.0D;

		// Series boundaries across the floor, from x 1 to −1.
		for (int r = 0; r < this.rows; r++) {
			this.depthAxisVertices[(2 * r)][0] = 1.0D;
			this.depthAxisVertices[(2 * r)][1] = -1.0D;
			this.depthAxisVertices[(2 * r)][2] = (this.zRange / 2.0D - r * zStep);
			this.depthAxisVertices[(2 * r + 1)][0] = -1.0D;
			this.depthAxisVertices[(2 * r + 1)][1] = -1.0D;
			this.depthAxisVertices[(2 * r + 1)][2] = (this.zRange / 2.0D - r * zStep);
		}
		// Series labels start at x 1.1, right of the block, at their row's centre depth; the point
		// at x 2.1 gives their direction.
		for (int r = 0; r < this.rows; r++) {
			int zLabelLength = (fontMetrics = getFontMetrics(
					this.settings.zLabelFontColor.font)).stringWidth(this.settings.seriesLabels[r]);
			this.depthAxisVertices[(2 * this.rows + 3 * r)][0] = 1.1D;
			this.depthAxisVertices[(2 * this.rows + 3 * r)][1] = -1.0D;
			this.depthAxisVertices[(2 * this.rows + 3 * r)][2] = (zMid - r
					* zStep);
			this.depthAxisVertices[(2 * this.rows + 3 * r + 1)][0] = (1.15D + zLabelLength
					/ this.scale);
			this.depthAxisVertices[(2 * this.rows + 3 * r + 1)][1] = -1.0D;
			this.depthAxisVertices[(2 * this.rows + 3 * r + 1)][2] = (zMid - r
					* zStep);
			this.depthAxisVertices[(2 * this.rows + 3 * r + 2)][0] = 2.1D;
			this.depthAxisVertices[(2 * this.rows + 3 * r + 2)][1] = -1.0D;
			this.depthAxisVertices[(2 * this.rows + 3 * r + 2)][2] = (zMid - r
					* zStep);
		}
		localWidth = measureMaxWidth(this.settings.seriesLabels,
				this.settings.zLabelFontColor.font);
		fontMetrics = getFontMetrics(this.settings.zAxisTitle.font);
		int zTitleLength = fontMetrics.stringWidth(this.settings.zAxisTitle.text);
		// The title runs backwards in z from half its width in front of 0 and sits beyond the
		// widest series label; the last two points give the x direction.
		this.depthAxisVertices[(5 * this.rows)][0] = (1.5D + localWidth
				/ this.scale);
		this.depthAxisVertices[(5 * this.rows)][1] = -1.0D;
		this.depthAxisVertices[(5 * this.rows)][2] = (zTitleLength / (2.0D * this.scale));
		this.depthAxisVertices[(5 * this.rows + 1)][0] = (1.5D + localWidth
				/ this.scale);
		this.depthAxisVertices[(5 * this.rows + 1)][1] = -1.0D;
		this.depthAxisVertices[(5 * this.rows + 1)][2] = (zTitleLength
				/ (2.0D * this.scale) - 1.0D);
		this.depthAxisVertices[(5 * this.rows + 2)][0] = 1.0D;
		this.depthAxisVertices[(5 * this.rows + 2)][1] = -1.0D;
		this.depthAxisVertices[(5 * this.rows + 2)][2] = 0.0D;
		this.depthAxisVertices[(5 * this.rows + 3)][0] = 2.0D;
		this.depthAxisVertices[(5 * this.rows + 3)][1] = -1.0D;
		this.depthAxisVertices[(5 * this.rows + 3)][2] = 0.0D;
	}

	/**
	 * Moves whichever of title, subtitle and legend is being dragged by the offset since the last
	 * event, then takes the new point as the anchor. Example: with the anchor at x 100, an event
	 * at 107 moves the item 7 px right.
	 */
	public final void mouseDragged(MouseEvent event) {
		int xAction = event.getX();
		int yAction = event.getY();
		if (this.draggingTitle) {
			// titlePosition is the settings' own Point, so the drag changes the stored position.
			this.titlePosition.x += xAction - this.titleAnchorX;
			this.titlePosition.y += yAction - this.titleAnchorY;
			this.titleAnchorX = xAction;
			this.titleAnchorY = yAction;
		}
		if (this.draggingSubtitle) {
			this.subtitlePosition.x += xAction - this.subtitleAnchorX;
			this.subtitlePosition.y += yAction - this.subtitleAnchorY;
			this.subtitleAnchorX = xAction;
			this.subtitleAnchorY = yAction;
		}
		if (this.draggingLegend) {
			this.legendPosition.x += xAction - this.legendAnchorX;
			this.legendPosition.y += yAction - this.legendAnchorY;
			this.legendAnchorX = xAction;
			this.legendAnchorY = yAction;
		}
	}

	/**
	 * Finds the bar under the mouse. Records are walked from the end because drawElements paints
	 * them from the start, so the first hit is the bar painted last, on top. Each of its six face
	 * polygons is tested in the shape it was last drawn.
	 */
	public final void mouseMoved(MouseEvent event) {
		int xAction = event.getX();
		int yAction = event.getY();
		int wasHit = 0;
		int elemIndex = 0;

		for (int i = this.elements.length - 1; i >= 0; i--) {
			if (
			(elemIndex = this.elementRecords[i].index) == -1) {
				continue;
			}
			if (
			this.elements[elemIndex] == null) {
				continue;
			}
			for (int j = 0; j < this.elements[elemIndex].polygons.length; j++) {
				if (!this.elements[elemIndex].polygons[j].contains(xAction,
						yAction))
					continue;
				wasHit = 1;
				break;
			}
			if (wasHit != 0)
				break;
		}
		// hoveredElement only changes what drawElements shows when that bar is raised.
		if (wasHit != 0) {
			this.hoveredElement = elemIndex;
		} else
			this.hoveredElement = -1;
	}

	/**
	 * A popup trigger opens the menu, as X11 and macOS send it with the press; otherwise only the
	 * left button acts here. Navigator hits do not return, so the same press is then tested
	 * against the legend, titles and bars.
	 */
	public final void mousePressed(MouseEvent event) {
		if (event.isPopupTrigger())
			this.popupMenu.show((Component) event.getSource(),
					event.getX(), event.getY());
		if (event.getButton() == 1) {
			Dimension size = getSize();
			int chartHeight = size.height;
			int xAction = event.getX();
			int yAction = event.getY();
			// Navigator hotspots lie in the 30 × 30 box at the bottom-left, in 10 px cells with
			// open bounds. In the middle row, the left, centre and right cells set the spin to
			// −0.025, 0 and 0.025. The top and bottom cells of the middle column change the tilt
			// by +0.05 and −0.05 per press.
			if (this.navigatorVisible) {
				if ((xAction > 20) && (xAction < 30)
						&& (yAction < chartHeight - 10)
						&& (yAction > chartHeight - 20)) {
					this.viewShift = 0.025D;
					this.pressedButton = 2;
				} else if ((xAction > 0) && (xAction < 10)
						&& (yAction < chartHeight - 10)
						&& (yAction > chartHeight - 20)) {
					this.viewShift = -0.025D;
					this.pressedButton = 1;
				} else if ((xAction > 10) && (xAction < 20)
						&& (yAction < chartHeight - 10)
						&& (yAction > chartHeight - 20)) {
					this.viewShift = 0.0D;
					this.pressedButton = 0;
				} else if ((xAction > 10) && (xAction < 20)
						&& (yAction < chartHeight - 20)
						&& (yAction > chartHeight - 30)) {
					this.viewTilt += 0.05D;
					this.pressedButton = 3;
				} else if ((xAction > 10) && (xAction < 20)
						&& (yAction < chartHeight)
						&& (yAction > chartHeight - 10)) {
					this.viewTilt -= 0.05D;
					this.pressedButton = 4;
				}
			}
			// A swatch hit stays marked until the left button is released.
			for (int i = 0; i < this.rows; i++) {
				if (this.legendAreas[i].contains(xAction, yAction)) {
					this.selectedSeries = i;
					this.seriesSelected = true;
					break;
				}
			}
			// Title and subtitle are tested first and end the press, so a title lying over the
			// legend or a bar is dragged instead.
			if (this.titleArea.contains(xAction, yAction)) {
				this.draggingTitle = true;
				this.titleAnchorX = xAction;
				this.titleAnchorY = yAction;
				return;
			}
			if (this.subtitleArea.contains(xAction, yAction)) {
				this.draggingSubtitle = true;
				this.subtitleAnchorX = xAction;
				this.subtitleAnchorY = yAction;
				return;
			}
			// Checked before legendArea, which drawLegend fills with the whole legend box, so a
			// press on a swatch selects the series instead of dragging the legend.
			if (this.seriesSelected) {
				// Marks every bar of the series. updateDepthOrder then raises those that are down
				// and lowers those that are up.
				for (int i = 0; i < this.columns; i++) {
					if (this.elements[(this.columns * this.selectedSeries + i)] != null)
						this.elements[(this.columns * this.selectedSeries + i)].selected = true;
				}
				return;
			}
			if (this.legendArea.contains(xAction, yAction)) {
				this.draggingLegend = true;
				this.legendAnchorX = xAction;
				this.legendAnchorY = yAction;
				return;
			}
			// The same topmost search as mouseMoved; a hit bar starts its raise or drop.
			int wasHit = 0;
			int elemIndex = 0;
			for (int i = this.elements.length - 1; i >= 0; i--) {
				if (
				(elemIndex = this.elementRecords[i].index) == -1) {
					continue;
				}
				if (
				this.elements[elemIndex] == null) {
					continue;
				}
				for (int j = 0; j < this.elements[elemIndex].polygons.length; j++) {
					if (!this.elements[elemIndex].polygons[j].contains(xAction,
							yAction))
						continue;
					wasHit = 1;
					break;
				}
				if (wasHit != 0)
					break;
			}
			if ((wasHit != 0) && (this.elements[elemIndex] != null))
				this.elements[elemIndex].selected = true;
		}
	}

	/**
	 * Ends every drag and the legend selection. For other buttons the popup menu is checked here
	 * too, for platforms that send the trigger with the release.
	 */
	public final void mouseReleased(MouseEvent event) {
		if (event.getButton() == 1) {
			this.draggingTitle = false;
			this.draggingSubtitle = false;
			this.draggingLegend = false;
			this.seriesSelected = false;
			this.pressedButton = -1;
		} else if (event.isPopupTrigger())
			this.popupMenu.show((Component) event.getSource(),
					event.getX(), event.getY());
	}

	public final void mouseEntered(MouseEvent event) {
	}

	public final void mouseExited(MouseEvent event) {
	}

	public final void mouseClicked(MouseEvent event) {
	}

	/**
	 * Bars get indices 0 to elementCount − 1 and their visibility from aboveMinimum, walls get −1
	 * to −3, and the axis lists get −999 because they only need projecting. All elements share the
	 * same projection origin.
	 */
	private void createElements(int originX, int originY) {
		for (int i = 0; i < this.elementCount; i++)
			this.elements[i] = new PlotElement(this, i,
					this.aboveMinimum[i], this.faceIndexTable[i],
					this.elementVertices[i], originX, originY);
		this.axisElements[2] = new PlotElement(this,
				-3, true, backFaces,
				this.backVertices, originX, originY);
		this.axisElements[1] = new PlotElement(this,
				-2, true, leftFaces,
				this.sideVertices, originX, originY);
		this.axisElements[0] = new PlotElement(this,
				-1, true,
				bottomFaces, this.baseVertices, originX, originY);
		this.xAxis = new PlotElement(this, -999, true, this.axisFaces,
				this.xAxisVertices, originX, originY);
		this.valueAxis = new PlotElement(this, -999, true, this.axisFaces,
				this.valueAxisVertices, originX, originY);
		this.depthAxis = new PlotElement(this, -999, true, this.axisFaces,
				this.depthAxisVertices, originX, originY);
	}

	// Advances the animation one step and sorts walls and bars by distance
	// from the eye so that they can be painted back to front.
	private void updateDepthOrder(int width, int height) {
		for (int i = 0; i < this.axisElements.length; i++) {
			if (this.axisElements[i] != null) {
				// Each wall advances and is keyed by the distance of its vertex 8, its centre.
				this.axisElements[i].advance();
				double directDistance = PlotElement.distanceFromEye(
						this.axisElements[i].projected[8][0],
						this.axisElements[i].projected[8][1],
						this.axisElements[i].projected[8][2]);
				this.axisRecords[i].set(i, directDistance);
			}
		}
		for (int i = 0; i < this.elements.length; i++) {
			if (this.elements[i] == null) {
				continue;
			}
			// A selected bar moves 0.1 per frame, up if it shows no label and down if it does, for
			// five frames. It then stops with its label switched on or off. Vertex 8 is not moved,
			// so the bar's depth key stays where it was.
			if (this.elements[i].selected) {
				double sign;
				if (this.elements[i].showLabel) {
					sign = -0.1D;
					this.elements[i].depthOffset -= 1;
				} else {
					sign = 0.1D;
					this.elements[i].depthOffset += 1;
				}
				for (int i1 = 0; i1 < this.elements[i].vertices.length; i1++) {
					if (i1 == 8)
						continue;
					this.elements[i].vertices[i1][1] += sign;
				}
				if (this.elements[i].depthOffset == 5) {
					this.elements[i].showLabel = true;
					this.elements[i].selected = false;
				} else if (this.elements[i].depthOffset == 0) {
					this.elements[i].showLabel = false;
					this.elements[i].selected = false;
				}
			}
			this.elements[i].advance();
			double directDistance = PlotElement.distanceFromEye(
					this.elements[i].projected[8][0],
					this.elements[i].projected[8][1],
					this.elements[i].projected[8][2]);
			this.elementRecords[i].set(i, directDistance);
		}

		// The axis lists only need projecting for their screen points.
		this.xAxis.advance();
		this.valueAxis.advance();
		this.depthAxis.advance();

		// Sorting reorders the records, not the element arrays, so a record's position differs
		// from its element index.
		Arrays.sort(this.axisRecords, this.depthComparator);
		Arrays.sort(this.elementRecords, this.depthComparator);
	}

	/**
	 * Draws titleLabel and records its box in titleArea for dragging. The box ignores the slide
	 * offsets, so during the entrance it stays at the final position.
	 */
	private void drawTitle(Graphics2D g2d, Point point) {
		Font font = this.settings.titleLabel.font;
		Color textColor = this.settings.titleLabel.color;

		// Shadow offset is 2 px for fonts above 20 points, else 1.
		int shadowShift = font.getSize() > 20 ? 2 : 1;

		g2d.setFont(font);
		FontMetrics metrics;
		int strLen = (metrics = g2d
				.getFontMetrics(font)).stringWidth(this.settings.titleLabel.text);
		int strAsc = metrics.getMaxAscent();
		int strDes = metrics.getMaxDescent();

		this.titleArea.reset();
		this.titleArea.addPoint(point.x, point.y - strAsc);
		this.titleArea.addPoint(point.x + strLen, point.y - strAsc);
		this.titleArea.addPoint(point.x + strLen, point.y + strDes);
		this.titleArea.addPoint(point.x, point.y + strDes);

		if (this.settings.titleShadow) {
			int r = Color.gray.getRed();
			int g = Color.gray.getGreen();
			int b = Color.gray.getBlue();
			// Shadow and text share titleAlpha, so both fade in together.
			g2d.setColor(new Color(r, g, b, this.titleAlpha));
			g2d.drawString(this.settings.titleLabel.text,
					point.x + shadowShift - this.titleOffsetLeft
							+ this.titleOffsetRight, point.y + shadowShift);
		}

		int r = textColor.getRed();
		int g = textColor.getGreen();
		int b = textColor.getBlue();
		g2d.setColor(new Color(r, g, b, this.titleAlpha));
		// The offsets slide only the text; for example, titleOffsetLeft 300 draws it 300 px left
		// of point on the first frame.
		g2d.drawString(this.settings.titleLabel.text, point.x
				- this.titleOffsetLeft + this.titleOffsetRight, point.y);
	}

	/**
	 * Same as drawTitle, for subtitleLabel with a light gray shadow; its box goes to
	 * subtitleArea.
	 */
	private void drawSubtitle(Graphics2D g2d, Point point) {
		Font font = this.settings.subtitleLabel.font;
		Color textColor = this.settings.subtitleLabel.color;

		int shadowShift = font.getSize() > 20 ? 2 : 1;

		g2d.setFont(font);
		FontMetrics metrics;
		int strLen = (metrics = g2d
				.getFontMetrics(font)).stringWidth(this.settings.subtitleLabel.text);
		int strAsc = metrics.getMaxAscent();
		int strDes = metrics.getMaxDescent();

		this.subtitleArea.reset();
		this.subtitleArea.addPoint(point.x, point.y - strAsc);
		this.subtitleArea.addPoint(point.x + strLen, point.y - strAsc);
		this.subtitleArea.addPoint(point.x + strLen, point.y + strDes);
		this.subtitleArea.addPoint(point.x, point.y + strDes);

		// The subtitle uses the title's shadow switch, alpha and offsets, so it moves and fades
		// with the title.
		if (this.settings.titleShadow) {
			int r = Color.lightGray.getRed();
			int g = Color.lightGray.getGreen();
			int b = Color.lightGray.getBlue();
			g2d.setColor(new Color(r, g, b, this.titleAlpha));
			g2d.drawString(this.settings.subtitleLabel.text,
					point.x + shadowShift - this.titleOffsetLeft
							+ this.titleOffsetRight, point.y + shadowShift);
		}

		int r = textColor.getRed();
		int g = textColor.getGreen();
		int b = textColor.getBlue();
		g2d.setColor(new Color(r, g, b, this.titleAlpha));
		g2d.drawString(this.settings.subtitleLabel.text,
				point.x - this.titleOffsetLeft + this.titleOffsetRight,
				point.y);
	}

	/**
	 * Draws the legend at point, vertical when legendOrientation is 0 and horizontal otherwise. It
	 * refreshes legendArea (the whole box) and legendAreas (one square per swatch) for the mouse
	 * tests. With showLegend off these keep their last shape, empty at first.
	 */
	private void drawLegend(Graphics2D g2d, Point point) {
		if (this.settings.showLegend) {
			int strLen;
			int maxLen = strLen = 0;
			FontMetrics metrics;
			// strAsc is a whole line height, ascent plus descent, and sets the row height, swatch
			// size and padding.
			int strAsc = (metrics = g2d
					.getFontMetrics(this.settings.legendFontColorLabel.font))
					.getMaxAscent()
					+ metrics.getMaxDescent();
			for (int i = 0; i < this.rows; i++) {
				if ((strLen = metrics
						.stringWidth(this.settings.seriesLabels[i])) > maxLen)
					maxLen = strLen;
			}
			g2d.setFont(this.settings.legendFontColorLabel.font);
			if (this.settings.legendOrientation == 0) {
				g2d.setColor(this.settings.legendBoxColor);
				// The vertical box is the widest label plus three line heights wide, with one row
				// per series plus one. Example: line height 16, widest label 60 px and 3 series
				// give a 108 × 64 box.
				g2d.fill3DRect(point.x, point.y, maxLen + 3 * strAsc, (this.rows + 1) * strAsc, true);

				this.legendArea.reset();
				this.legendArea.addPoint(point.x, point.y);
				this.legendArea.addPoint(point.x + maxLen + 3 * strAsc, point.y);
				this.legendArea.addPoint(point.x + maxLen + 3 * strAsc, point.y + (this.rows + 1) * strAsc);
				this.legendArea.addPoint(point.x, point.y + (this.rows + 1) * strAsc);

				for (int i = 0; i < this.rows; i++) {
					boolean notSelected;
					// The selected swatch is drawn sunken and all others raised.
					if ((!this.seriesSelected) || (i != this.selectedSeries))
						notSelected = true;
					else
						notSelected = false;
					g2d.setColor(this.settings.seriesColors[i]);
					g2d.fill3DRect(point.x + strAsc / 2,
							point.y + strAsc / 2 + i * strAsc + 2,
							strAsc - 4, strAsc - 4, notSelected);
					g2d
							.setColor(this.settings.legendFontColorLabel.color);
					g2d.drawString(
							this.settings.seriesLabels[i], point.x
									+ 2 * strAsc, point.y + strAsc / 2
									+ (strAsc - 4) + i * strAsc);
					this.legendAreas[i].reset();
					// The hit square is a full line height, 4 px larger each way than the drawn
					// swatch.
					this.legendAreas[i].addPoint(point.x + strAsc / 2,
							point.y + strAsc / 2 + i * strAsc);
					this.legendAreas[i].addPoint(point.x + strAsc / 2
							+ strAsc, point.y + strAsc / 2 + i * strAsc);
					this.legendAreas[i].addPoint(point.x + strAsc / 2
							+ strAsc, point.y + strAsc / 2 + i * strAsc
							+ strAsc);
					this.legendAreas[i].addPoint(point.x + strAsc / 2,
							point.y + strAsc / 2 + i * strAsc + strAsc);
				}
			} else {
				// Horizontal layout: each series takes the widest label plus one and a half line
				// heights, and the box is two lines high.
				int localWidth = maxLen + 3 * (strAsc / 2);
				g2d.setColor(this.settings.legendBoxColor);
				g2d.fill3DRect(point.x, point.y,
						this.rows * localWidth + strAsc / 2, 2 * strAsc, true);

				this.legendArea.reset();
				this.legendArea.addPoint(point.x, point.y);
				this.legendArea.addPoint(point.x + this.rows * localWidth + strAsc / 2, point.y);
				this.legendArea.addPoint(point.x + this.rows * localWidth + strAsc / 2, point.y + 2 * strAsc);
				this.legendArea.addPoint(point.x, point.y + 2 * strAsc);

				for (int i = 0; i < this.rows; i++) {
					boolean notSelected;
					if ((!this.seriesSelected) || (i != this.selectedSeries))
						notSelected = true;
					else
						notSelected = false;
					g2d.setColor(this.settings.seriesColors[i]);
					g2d.fill3DRect(point.x + strAsc / 2 + i
							* localWidth, point.y + strAsc / 2 + 2,
							strAsc - 4, strAsc - 4, notSelected);
					g2d
							.setColor(this.settings.legendFontColorLabel.color);
					g2d.drawString(
							this.settings.seriesLabels[i], point.x
									+ 3 * strAsc / 2 + i * localWidth,
							point.y + strAsc / 2 + (strAsc - 4));
					this.legendAreas[i].reset();
					this.legendAreas[i].addPoint(point.x + strAsc / 2 + i
							* localWidth, point.y + strAsc / 2);
					this.legendAreas[i].addPoint(point.x + strAsc / 2 + i
							* localWidth + strAsc, point.y + strAsc / 2);
					this.legendAreas[i].addPoint(point.x + strAsc / 2 + i
							* localWidth + strAsc, point.y + strAsc / 2
							+ strAsc);
					this.legendAreas[i].addPoint(point.x + strAsc / 2 + i
							* localWidth, point.y + strAsc / 2 + strAsc);
				}
			}
		}
	}

	/**
	 * Draws yAxisTitle along the projected direction from its start point to its end point. It is
	 * sheared so its upright follows the z direction of the two reference points, and scaled by
	 * how long one model unit appears on screen. It is skipped when the shear reaches 5, which
	 * happens once the two directions come within about 11° of parallel on screen.
	 */
	private void drawValueAxisTitle(Graphics2D g2d) {
		if (this.settings.showYLabels) {
			int yLabelCount = this.tickCount + 1;
			Font labelFont = this.settings.yAxisTitle.font;
			double x01 = this.valueAxis.screenPoints[7 * yLabelCount][0];
			double y01 = this.valueAxis.screenPoints[7 * yLabelCount][1];
			double x02 = this.valueAxis.screenPoints[(7 * yLabelCount + 1)][0];
			double y02 = this.valueAxis.screenPoints[(7 * yLabelCount + 1)][1];
			double dx0 = x02 - x01;
			double dy0 = y02 - y01;
			double angle0 = Math.atan2(dy0, dx0);
			double x1 = this.valueAxis.screenPoints[(7 * yLabelCount + 2)][0];
			double y1 = this.valueAxis.screenPoints[(7 * yLabelCount + 2)][1];
			double x2 = this.valueAxis.screenPoints[(7 * yLabelCount + 3)][0];
			double y2 = this.valueAxis.screenPoints[(7 * yLabelCount + 3)][1];
			double dx = x2 - x1;
			double dy = y2 - y1;
			double angle = Math.atan2(dy, dx);
			AffineTransform transformer = new AffineTransform();
			if (Math.abs(angle0) > Math.PI / 2)
				transformer.rotate(angle0 - Math.PI);
			else
				transformer.rotate(angle0);
			if (Math.abs(angle0) > Math.PI / 2) {
				transformer.rotate(Math.PI);
			}
			// tan(angle0 − angle − π/2) is 0 when the two directions are a quarter turn apart and
			// grows without bound as they become parallel.
			double shearValue = Math.tan(angle0 - angle
					- Math.PI / 2);
			transformer.shear(shearValue, 0.0D);

			double xLength = Math.sqrt(dx0 * dx0 + dy0 * dy0);
			double yLength = Math.sqrt(dx * dx + dy * dy);
			// Both measured spans are one model unit long, so a factor of 1 means text at normal
			// size. For example, a unit drawn 150 px long at scale 100 enlarges the text 1.5
			// times.
			transformer.scale(xLength / this.scale, yLength / this.scale);

			labelFont = labelFont.deriveFont(transformer);
			g2d.setFont(labelFont);
			if (Math.abs(shearValue) < 5.0D) {
				int labelX = this.valueAxis.screenPoints[(7 * yLabelCount)][0];
				int labelY = this.valueAxis.screenPoints[(7 * yLabelCount)][1];
				String labelText = this.settings.yAxisTitle.text;
				g2d.setColor(this.settings.yAxisTitle.color);
				g2d.drawString(labelText, labelX, labelY);
			}
		}
	}

	/**
	 * Draws each value label along its own projected direction, sheared to the side wall's
	 * vertical edge (side vertices 0 to 1, which is 2 model units long, hence the 2 in the
	 * divisor). Labels pointing more than a quarter turn away are turned half a turn further and
	 * drawn from their end point, covering the same span. A shear of 4 or more skips the label.
	 */
	private void drawValueTickLabels(Graphics2D g2d) {
		if (this.settings.showYLabels) {
			Font labelFont = this.settings.yLabelFontColor.font;
			Color labelColor = null;
			double x00 = this.axisElements[1].screenPoints[0][0];
			double y00 = this.axisElements[1].screenPoints[0][1];
			double x01 = this.axisElements[1].screenPoints[1][0];
			double y01 = this.axisElements[1].screenPoints[1][1];
			double dx0 = x01 - x00;
			double dy0 = y01 - y00;
			double angle0 = Math.atan2(dy0, dx0);
			int yLabelCount = this.tickCount + 1;
			// t steps by 3 through the label triples, and t / 3 is the tick.
			for (int t = 0; t < 3 * yLabelCount; t += 3) {
				double x1 = this.valueAxis.screenPoints[(4 * yLabelCount + t)][0];
				double y1 = this.valueAxis.screenPoints[(4 * yLabelCount + t)][1];
				double x2 = this.valueAxis.screenPoints[(4 * yLabelCount + t + 2)][0];
				double y2 = this.valueAxis.screenPoints[(4 * yLabelCount + t + 2)][1];
				double dx = x2 - x1;
				double dy = y2 - y1;
				double angle = Math.atan2(dy, dx);
				AffineTransform transformer;
				(transformer = new AffineTransform()).rotate(angle);
				if (Math.abs(angle) > Math.PI / 2)
					transformer.rotate(Math.PI);
				double shearValue = Math.tan(angle - angle0
						- Math.PI / 2);
				transformer.shear(shearValue, 0.0D);

				double xLength = Math.sqrt(dx * dx + dy * dy);
				double yLength = Math.sqrt(dx0 * dx0 + dy0 * dy0);
				transformer.scale(xLength / this.scale, yLength
						/ (2.0D * this.scale));

				g2d.setFont(labelFont.deriveFont(transformer));
				if (Math.abs(shearValue) < 4.0D) {
					int labelX = this.valueAxis.screenPoints[(4 * yLabelCount + t)][0];
					int labelY = this.valueAxis.screenPoints[(4 * yLabelCount + t)][1];
					int labelX2 = this.valueAxis.screenPoints[(4 * yLabelCount + t + 1)][0];
					int labelY2 = this.valueAxis.screenPoints[(4 * yLabelCount + t + 1)][1];
					String labelText = this.valueLabels[(t / 3)];
					g2d.setColor(this.settings.yLabelFontColor.color);
					if (Math.abs(angle) > Math.PI / 2)
						g2d.drawString(labelText, labelX2, labelY2);
					else {
						g2d.drawString(labelText, labelX, labelY);
					}
				}
			}
		}
	}

	/**
	 * Same scheme as drawValueAxisTitle, for xAxisTitle: the baseline follows the title points in
	 * x, and the shear follows the floor's depth direction.
	 */
	private void drawXAxisTitle(Graphics2D g2d) {
		if (this.settings.showXLabels) {
			Font labelFont = this.settings.xAxisTitle.font;
			double x01 = this.xAxis.screenPoints[(5 * this.columns)][0];
			double y01 = this.xAxis.screenPoints[(5 * this.columns)][1];
			double x02 = this.xAxis.screenPoints[(5 * this.columns + 1)][0];
			double y02 = this.xAxis.screenPoints[(5 * this.columns + 1)][1];
			double dx0 = x02 - x01;
			double dy0 = y02 - y01;
			double angle0 = Math.atan2(dy0, dx0);
			double x1 = this.xAxis.screenPoints[(5 * this.columns + 2)][0];
			double y1 = this.xAxis.screenPoints[(5 * this.columns + 2)][1];
			double x2 = this.xAxis.screenPoints[(5 * this.columns + 3)][0];
			double y2 = this.xAxis.screenPoints[(5 * this.columns + 3)][1];
			double dx = x2 - x1;
			double dy = y2 - y1;
			double angle = Math.atan2(dy, dx);
			AffineTransform transformer = new AffineTransform();
			if (Math.abs(angle0) > Math.PI / 2)
				transformer.rotate(angle0 - Math.PI);
			else
				transformer.rotate(angle0);
			if (Math.abs(angle0) > Math.PI / 2) {
				transformer.rotate(Math.PI);
			}
			double shearValue = Math.tan(angle0 - angle
					- Math.PI / 2);
			transformer.shear(shearValue, 0.0D);

			double xLength = Math.sqrt(dx0 * dx0 + dy0 * dy0);
			double yLength = Math.sqrt(dx * dx + dy * dy);
			transformer.scale(xLength / this.scale, yLength / this.scale);

			labelFont = labelFont.deriveFont(transformer);
			g2d.setFont(labelFont);
			if (Math.abs(shearValue) < 5.0D) {
				int labelX = this.xAxis.screenPoints[(5 * this.columns)][0];
				int labelY = this.xAxis.screenPoints[(5 * this.columns)][1];
				String labelText = this.settings.xAxisTitle.text;
				g2d.setColor(this.settings.xAxisTitle.color);
				g2d.drawString(labelText, labelX, labelY);
			}
		}
	}

	/**
	 * Column labels run outwards in z. Their upright follows the floor's front edge from vertex 1
	 * to vertex 2, which is 2 units long, and a shear of 5 or more skips a label.
	 */
	private void drawXTickLabels(Graphics2D g2d) {
		if (this.settings.showXLabels) {
			Font labelFont = this.settings.xLabelFontColor.font;
			Color labelColor = this.settings.xLabelFontColor.color;
			double x01 = this.axisElements[0].screenPoints[1][0];
			double y01 = this.axisElements[0].screenPoints[1][1];
			double x02 = this.axisElements[0].screenPoints[2][0];
			double y02 = this.axisElements[0].screenPoints[2][1];
			double dx0 = x02 - x01;
			double dy0 = y02 - y01;
			double angle0 = Math.atan2(dy0, dx0);
			for (int c = 0; c < 3 * this.columns; c += 3) {
				double x1 = this.xAxis.screenPoints[(2 * this.columns + c)][0];
				double y1 = this.xAxis.screenPoints[(2 * this.columns + c)][1];
				double x2 = this.xAxis.screenPoints[(2 * this.columns + c + 2)][0];
				double y2 = this.xAxis.screenPoints[(2 * this.columns + c + 2)][1];
				double dx = x2 - x1;
				double dy = y2 - y1;
				double angle = Math.atan2(dy, dx);
				AffineTransform transformer;
				(transformer = new AffineTransform()).rotate(angle);
				if (Math.abs(angle) > Math.PI / 2)
					transformer.rotate(Math.PI);
				double shearValue = Math.tan(angle - angle0
						- Math.PI / 2);
				transformer.shear(shearValue, 0.0D);

				double xLength = Math.sqrt(dx * dx + dy * dy);
				double yLength = Math.sqrt(dx0 * dx0 + dy0 * dy0);

				transformer.scale(xLength / this.scale, yLength
						/ (2.0D * this.scale));
				g2d.setFont(labelFont.deriveFont(transformer));
				if (Math.abs(shearValue) < 5.0D) {
					int labelX = this.xAxis.screenPoints[(2 * this.columns + c)][0];
					int labelY = this.xAxis.screenPoints[(2 * this.columns + c)][1];
					int labelX2 = this.xAxis.screenPoints[(2 * this.columns + c + 1)][0];
					int labelY2 = this.xAxis.screenPoints[(2 * this.columns + c + 1)][1];
					String labelText = this.settings.xLabels[(c / 3)];
					g2d.setColor(labelColor);
					if (Math.abs(angle) > Math.PI / 2)
						g2d.drawString(labelText, labelX2, labelY2);
					else
						g2d.drawString(labelText, labelX, labelY);
				}
			}
		}
	}

	/**
	 * zAxisTitle runs along z, and the shear follows the x direction of the reference points at x
	 * 1 and 2.
	 */
	private void drawDepthAxisTitle(Graphics2D g2d) {
		if (this.settings.showZLabels) {
			Font labelFont = this.settings.zAxisTitle.font;
			double x01 = this.depthAxis.screenPoints[(5 * this.rows)][0];
			double y01 = this.depthAxis.screenPoints[(5 * this.rows)][1];
			double x02 = this.depthAxis.screenPoints[(5 * this.rows + 1)][0];
			double y02 = this.depthAxis.screenPoints[(5 * this.rows + 1)][1];
			double dx0 = x02 - x01;
			double dy0 = y02 - y01;
			double angle0 = Math.atan2(dy0, dx0);
			double x1 = this.depthAxis.screenPoints[(5 * this.rows + 2)][0];
			double y1 = this.depthAxis.screenPoints[(5 * this.rows + 2)][1];
			double x2 = this.depthAxis.screenPoints[(5 * this.rows + 3)][0];
			double y2 = this.depthAxis.screenPoints[(5 * this.rows + 3)][1];
			double dx = x2 - x1;
			double dy = y2 - y1;
			double angle = Math.atan2(dy, dx);
			AffineTransform transformer = new AffineTransform();
			if (Math.abs(angle0) > Math.PI / 2)
				transformer.rotate(angle0 - Math.PI);
			else
				transformer.rotate(angle0);
			if (Math.abs(angle0) > Math.PI / 2) {
				transformer.rotate(Math.PI);
			}
			double shearValue = Math.tan(angle0 - angle
					- Math.PI / 2);
			transformer.shear(shearValue, 0.0D);
			double xLength = Math.sqrt(dx0 * dx0 + dy0 * dy0);
			double yLength = Math.sqrt(dx * dx + dy * dy);

			transformer.scale(xLength / this.scale, yLength / this.scale);

			labelFont = labelFont.deriveFont(transformer);
			g2d.setFont(labelFont);
			if (Math.abs(shearValue) < 5.0D) {
				int labelX = this.depthAxis.screenPoints[(5 * this.rows)][0];
				int labelY = this.depthAxis.screenPoints[(5 * this.rows)][1];
				String labelText = this.settings.zAxisTitle.text;
				g2d.setColor(this.settings.zAxisTitle.color);
				g2d.drawString(labelText, labelX, labelY);
			}
		}
	}

	/**
	 * Series labels run outwards in x. Their upright follows the floor's right edge from vertex 1
	 * to vertex 6, which is zRange long after computeGeometry's shift, hence the zRange in the
	 * divisor.
	 */
	private void drawDepthTickLabels(Graphics2D g2d) {
		if (this.settings.showZLabels) {
			Font labelFont = this.settings.zLabelFontColor.font;
			Color labelColor = this.settings.zLabelFontColor.color;
			double x00 = this.axisElements[0].screenPoints[1][0];
			double y00 = this.axisElements[0].screenPoints[1][1];
			double x01 = this.axisElements[0].screenPoints[6][0];
			double y01 = this.axisElements[0].screenPoints[6][1];
			for (int r = 0; r < 3 * this.rows; r += 3) {
				double x1 = this.depthAxis.screenPoints[(2 * this.rows + r)][0];
				double y1 = this.depthAxis.screenPoints[(2 * this.rows + r)][1];
				double x2 = this.depthAxis.screenPoints[(2 * this.rows + r + 2)][0];
				double y2 = this.depthAxis.screenPoints[(2 * this.rows + r + 2)][1];
				double dx = x2 - x1;
				double dy = y2 - y1;
				double dx0 = x01 - x00;
				double dy0 = y01 - y00;
				double angle = Math.atan2(dy, dx);
				double angle0 = Math.atan2(dy0, dx0);
				AffineTransform transformer;
				(transformer = new AffineTransform()).rotate(angle);
				if (Math.abs(angle) > Math.PI / 2)
					transformer.rotate(Math.PI);
				double shearValue = Math.tan(angle - angle0
						- Math.PI / 2);
				transformer.shear(shearValue, 0.0D);
				double xLength = Math.sqrt(dx * dx + dy * dy);
				double yLength = Math.sqrt(dx0 * dx0 + dy0 * dy0);

				transformer
						.scale(xLength / this.scale, yLength / (this.zRange
								* this.scale));
				g2d.setFont(labelFont.deriveFont(transformer));
				if (Math.abs(shearValue) < 5.0D) {
					int labelX = this.depthAxis.screenPoints[(2 * this.rows + r)][0];
					int labelY = this.depthAxis.screenPoints[(2 * this.rows + r)][1];
					int labelX2 = this.depthAxis.screenPoints[(2 * this.rows + r + 1)][0];
					int labelY2 = this.depthAxis.screenPoints[(2 * this.rows + r + 1)][1];

					String labelText = this.settings.seriesLabels[(r / 3)];
					g2d.setColor(labelColor);
					if (Math.abs(angle) > Math.PI / 2)
						g2d.drawString(labelText, labelX2, labelY2);
					else
						g2d.drawString(labelText, labelX, labelY);
				}
			}
		}
	}

	/**
	 * Draws only the inner tick levels on the side wall, because the first and last lie on the
	 * wall's edges. Example: 10 ticks draw 9 lines, t = 2 to 18.
	 */
	private void drawValueGridLines(Graphics2D g2d) {
		int yLabelCount = this.tickCount + 1;
		if (this.settings.showGrid) {
			for (int t = 0; t < 2 * yLabelCount; t += 2) {
				if ((t <= 0) || (t >= 2 * this.tickCount))
					continue;
				double x1 = this.valueAxis.screenPoints[t][0];
				double y1 = this.valueAxis.screenPoints[t][1];
				double x2 = this.valueAxis.screenPoints[(t + 1)][0];
				double y2 = this.valueAxis.screenPoints[(t + 1)][1];
				g2d.setColor(Color.black);
				g2d.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
			}
		}
	}

	/**
	 * The same inner levels, drawn on the back wall.
	 */
	private void drawValueGridLinesBack(Graphics2D g2d) {
		if (this.settings.showGrid) {
			int yLabelCount = this.tickCount + 1;
			for (int t = 0; t < 2 * yLabelCount; t += 2) {
				if ((t <= 0) || (t >= 2 * this.tickCount))
					continue;
				double x1 = this.valueAxis.screenPoints[(2 * yLabelCount + t)][0];
				double y1 = this.valueAxis.screenPoints[(2 * yLabelCount + t)][1];
				double x2 = this.valueAxis.screenPoints[(2 * yLabelCount + t + 1)][0];
				double y2 = this.valueAxis.screenPoints[(2 * yLabelCount + t + 1)][1];
				g2d.setColor(Color.black);
				g2d.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
			}
		}
	}

	/**
	 * Draws the inner column boundaries and the inner series boundaries across the floor; index 0
	 * of each, the front or left edge, is skipped.
	 */
	private void drawAxisGrid(Graphics2D g2d) {
		if (this.settings.showGrid) {
			for (int c = 0; c < 2 * this.columns; c += 2) {
				if (c <= 0)
					continue;
				double x1 = this.xAxis.screenPoints[c][0];
				double y1 = this.xAxis.screenPoints[c][1];
				double x2 = this.xAxis.screenPoints[(c + 1)][0];
				double y2 = this.xAxis.screenPoints[(c + 1)][1];
				g2d.setColor(Color.black);
				g2d.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
			}
			for (int c = 0; c < 2 * this.rows; c += 2) {
				if (c <= 0)
					continue;
				g2d.drawLine(
						(int) this.depthAxis.screenPoints[c][0],
						(int) this.depthAxis.screenPoints[c][1],
						(int) this.depthAxis.screenPoints[(c + 1)][0],
						(int) this.depthAxis.screenPoints[(c + 1)][1]);
			}
		}
	}

	// Paints the walls facing the viewer first, then the bars, then the
	// walls facing away as outlines.
	private void drawElements(Graphics2D g2d) {
		// The face each wall is tested on, by wall index: floor 5, side 1, back 0, each being the
		// face on the plot boundary.
		int[] axisTitleFace = { 5, 1, 0 };
		for (int i = 0; i < this.axisElements.length; i++) {
			int i1 = this.axisRecords[i].index;
			if ((this.axisElements[i1] == null)
					|| (!this.axisElements[i1].isFrontFacing(axisTitleFace[i1])))
				continue;
			this.axisElements[i1].drawFaces(g2d,
					this.settings.wallFilled);
			// The floor carries the column and series labels, their titles and the floor grid; the
			// side wall carries the value labels and side grid; the back wall carries the back
			// grid.
			if (i1 == 0) {
				drawXTickLabels(g2d);
				drawXAxisTitle(g2d);
				drawDepthTickLabels(g2d);
				drawDepthAxisTitle(g2d);
				drawAxisGrid(g2d);
			}
			if (i1 == 1) {
				drawValueAxisTitle(g2d);
				drawValueTickLabels(g2d);
				drawValueGridLines(g2d);
			}
			if (i1 != 2)
				continue;
			drawValueGridLinesBack(g2d);
		}

		for (int i = 0; i < this.elements.length; i++) {
			int i1;
			if ((i1 = this.elementRecords[i].index) == -1)
				continue;
			// Bars below the minimum stay hidden.
			if ((this.elements[i1] == null) || (!this.elements[i1].visible)) {
				continue;
			}
			this.elements[i1].draw(g2d);
		}

		// The hovered bar's label is redrawn larger over the bars, but only once that bar is
		// raised.
		if ((this.hoveredElement != -1)
				&& (this.elements[this.hoveredElement].showLabel)) {
			this.elements[this.hoveredElement].drawLabel(g2d, true);
		}
		// Second pass: the walls skipped above are drawn as outlines over the bars, with their
		// labels and grids.
		for (int i = 0; i < this.axisElements.length; i++) {
			int i1 = this.axisRecords[i].index;
			if ((this.axisElements[i1] == null)
					|| (this.axisElements[i1].isFrontFacing(axisTitleFace[i1])))
				continue;
			this.axisElements[i1].drawFaces(g2d, false);
			if (i1 == 0) {
				drawXTickLabels(g2d);
				drawXAxisTitle(g2d);
				drawDepthTickLabels(g2d);
				drawDepthAxisTitle(g2d);
				drawAxisGrid(g2d);
			}
			if (i1 == 1) {
				drawValueAxisTitle(g2d);
				drawValueTickLabels(g2d);
				drawValueGridLines(g2d);
			}
			if (i1 != 2)
				continue;
			drawValueGridLinesBack(g2d);
		}
	}

	/**
	 * Draws the 30 × 30 control at the bottom-left that matches mousePressed's hotspots, with the
	 * held control in a darker red.
	 */
	private void drawNavigator(int height, Graphics2D g2d) {
		if (this.navigatorVisible) {
			Polygon leftArrow = new Polygon();
			Polygon rightArrow = new Polygon();
			Polygon upArrow = new Polygon();
			Polygon downArrow = new Polygon();

			leftArrow.addPoint(0, height - 20 + 5);
			leftArrow.addPoint(10, height - 20);
			leftArrow.addPoint(10, height - 20 + 10);
			leftArrow.addPoint(0, height - 20 + 5);

			rightArrow.addPoint(30, height - 20 + 5);
			rightArrow.addPoint(20, height - 20);
			rightArrow.addPoint(20, height - 20 + 10);
			rightArrow.addPoint(30, height - 20 + 5);

			upArrow.addPoint(15, height - 30);
			upArrow.addPoint(10, height - 30 + 10);
			upArrow.addPoint(20, height - 30 + 10);
			upArrow.addPoint(15, height - 30);

			downArrow.addPoint(15, height);
			downArrow.addPoint(10, height - 30 + 20);
			downArrow.addPoint(20, height - 30 + 20);
			downArrow.addPoint(15, height);

			g2d.setColor(Color.lightGray);
			g2d.fill3DRect(0, height - 30, 30, 30, true);
			g2d.setColor(Color.red);
			g2d.fillPolygon(leftArrow);
			g2d.fillPolygon(rightArrow);
			g2d.fillPolygon(upArrow);
			g2d.fillPolygon(downArrow);
			g2d.fillRect(12, height - 18, 6, 6);
			switch (this.pressedButton) {
			case 0:
				g2d.setColor(Color.red.darker());
				g2d.fillRect(12, height - 18, 6, 6);
				break;
			case 1:
				g2d.setColor(Color.red.darker());
				g2d.fillPolygon(leftArrow);
				break;
			case 2:
				g2d.setColor(Color.red.darker());
				g2d.fillPolygon(rightArrow);
				break;
			case 3:
				g2d.setColor(Color.red.darker());
				g2d.fillPolygon(upArrow);
				break;
			case 4:
				g2d.setColor(Color.red.darker());
				g2d.fillPolygon(downArrow);
				break;
			}
		}
	}

	/**
	 * Paints one frame in this order: advance and sort, background, scene, legend, titles,
	 * navigator, watermark.
	 */
	private void drawScene(Graphics graphics) {
		Dimension size = getSize();
		int chartWidth = size.width;
		int chartHeight = size.height;
		// Every paint advances the animation, so any paint Swing triggers, such as after a resize,
		// also moves the chart a step.
		updateDepthOrder(chartWidth, chartHeight);
		Graphics2D g2d = (Graphics2D) graphics;
		// With antialiasing off, text is still smoothed.
		if (this.settings.antialiasing)
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
		else
			g2d.setRenderingHint(
					RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		if (this.settings.bgTwoColors) {
			g2d.drawImage(this.gradientImage, 0, 0,
					size.width, size.height, null);
		}
		// A background image is drawn over the gradient when both exist.
		if (this.backImage != null) {
			g2d.drawImage(this.backImage, 0, 0,
					size.width, size.height, null);
		}
		drawElements(g2d);
		drawLegend(g2d, this.legendPosition);

		if (this.settings.showTitle) {
			// The subtitle is drawn first, so the title paints over it where they overlap.
			drawSubtitle(g2d, this.subtitlePosition);
			drawTitle(g2d, this.titlePosition);

			// Fade and slide advance only while the titles show: alpha rises by 5 and the offsets
			// fall by 10 per frame.
			if (this.titleAlpha < 255)
				this.titleAlpha += 5;
			if (this.titleAlpha > 255)
				this.titleAlpha = 255;
			if (this.titleOffsetLeft > 0)
				this.titleOffsetLeft -= 10;
			if (this.titleOffsetRight > 0)
				this.titleOffsetRight -= 10;
		}
		drawNavigator(chartHeight, g2d);

		// Fixed watermark text in the four corners: translucent black at top-left and
		// bottom-right, white at the other two.
		String strTrial = "(Trial Version)";
		g2d.setColor(new Color(0, 0, 0, 100));
		g2d.setFont(new Font("Arial", Font.BOLD, 12));
		g2d.drawString(strTrial, 10, 20);
		g2d.drawString(strTrial, chartWidth - 90, chartHeight - 10);
		g2d.setColor(Color.white);
		g2d.drawString(strTrial, chartWidth - 90, 20);
		g2d.drawString(strTrial, 10, chartHeight - 10);
	}

	/**
	 * Starts one animation thread at minimum priority, unless one is already recorded.
	 */
	public final void start() {
		if (this.animThread == null) {
			this.animThread = new Thread(this);
			this.animThread.setPriority(Thread.MIN_PRIORITY);
			this.animThread.start();
		}
	}

	/**
	 * Added back after a removal, the panel animates again.
	 */
	public final void addNotify() {
		super.addNotify();
		if (this.settings != null)
			start();
	}

	/**
	 * Removed from its window, or with the window closed, the panel ends its animation thread,
	 * which notifyFrame releases if it waits for a paint.
	 */
	public final void removeNotify() {
		super.removeNotify();
		this.animThread = null;
		notifyFrame();
	}

	/**
	 * Clears the area only when there is no buffer; with a buffer, paint covers the whole area
	 * itself.
	 */
	public final void update(Graphics graphics) {
		if (this.offscreenImage == null)
			graphics.clearRect(0, 0, getSize().width, getSize().height);
		paint(graphics);
	}

	/**
	 * With the buffer, the frame is drawn offscreen on the background color and copied in one
	 * step. notifyFrame then lets the animation thread continue, whichever path ran.
	 */
	public final void paint(Graphics graphics) {
		if (this.offscreenImage != null) {
			this.offscreenGraphics.setColor(getBackground());
			this.offscreenGraphics.fillRect(0, 0, getSize().width, getSize().height);
			drawScene(this.offscreenGraphics);
			graphics.drawImage(this.offscreenImage, 0, 0, this);
		} else {
			drawScene(graphics);
		}
		notifyFrame();
	}

	/**
	 * Marks a frame as painted and wakes every thread waiting in awaitFrame.
	 */
	private synchronized void notifyFrame() {
		this.frameReady = true;
		notifyAll();
	}

	// Blocks the animation thread until the last requested frame was painted.
	private synchronized void awaitFrame() {
		while (!this.frameReady)
			try {
				wait();
			} catch (Exception e) {
			}
		// The flag is consumed, so the next wait needs another paint.
		this.frameReady = false;
	}

	/**
	 * Animation loop: request a paint, wait until it has happened, then pause frameDelay ms.
	 * Frames therefore come no faster than paint time plus 75 ms. If the panel is never painted,
	 * the thread stays blocked in awaitFrame until removeNotify releases it.
	 */
	public final void run() {
		// The buffer is created from the current size when the thread starts; a later resize does
		// not replace it. Its graphics is set first, so paint never finds the image without it.
		Image image = createImage(getSize().width, getSize().height);
		this.offscreenGraphics = image.getGraphics();
		this.offscreenImage = image;
		// removeNotify clears animThread and start may set a new one; either ends this loop.
		while (this.animThread == Thread.currentThread()) {
			repaint();
			try {
				awaitFrame();
				// An interrupt only prints its message; the loop goes on while this thread is
				// still current.
				if (this.frameDelay > 0)
					Thread.sleep(this.frameDelay);
			} catch (InterruptedException e) {
				System.out.println(e.getMessage());
			}
		}
	}
}
