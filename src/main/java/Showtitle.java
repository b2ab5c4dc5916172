/*
 * Animates a fixed title in an applet, fading it in and/or sliding it sideways into place. The
 * preset methods set the starting alpha and the left/right offsets; drawTitle draws the title,
 * with an optional gray shadow, from that state and then moves it one step toward full opacity and
 * zero offset. A low-priority thread asks for a repaint, waits until paint reports it has finished
 * through the painted flag, then sleeps delay ms. paint draws through an off-screen image when one
 * exists.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

public class Showtitle extends Applet implements Runnable {
	private Thread thread;
	private boolean titleShadow = true;
	//デフォルトのスライド用移動変数
    private int left = 0, right = 0;
    //デフォルトのアルファ値
    private int titleAlpha = 0;
	//Doublebuffering（ちらつき対策）
	private Image bufImage = null;
	private Graphics bufGc = null;
	private boolean painted;
	private int delay = 75;
	
	public Showtitle() {
		
	}
	
	public void init() {
		
	}
	
	//外部インターフェースメソッド
	public void titleShadow(boolean titleShadow) {
	    this.titleShadow = titleShadow;
	}
	
	public void fadein() {
		this.titleAlpha = 0;
		this.right = 0;
		this.left = 0;
	}
	
	/**
	 * The text starts 300 px left of its x and moves right 5 px per frame, reaching x after 60
	 * frames.
	 */
	public void fromleft() {
		this.titleAlpha = 255;
		this.left = 300;
		this.right = 0;
	}
	
	public void fromright() {
		this.titleAlpha = 255;
		this.right = 300;
		this.left = 0;
	}
	
	public void fadeinfromleft() {
		this.titleAlpha = 0;
		this.right = 0;
		this.left = 300;
	}
	
	public void fadeinfromright() {
		this.titleAlpha = 0;
		this.right = 300;
		this.left = 0;
	}
	
	public void drawTitle(Graphics g, String title, int x, int y) {
		
		Font font = new Font("Arial", Font.BOLD, 36);
		Color color = Color.blue;
		int shadowOffset = 2;
		
		// The font is fixed at 36 points, so this always picks 2.
		if(font.getSize() > 20) shadowOffset = 2;
		else shadowOffset = 1;
	    
		g.setFont(font);
	    
		if(titleShadow == true) {
			int red = Color.gray.getRed();
	        int green = Color.gray.getGreen();
	        int blue = Color.gray.getBlue();
	        g.setColor(new Color(red, green, blue, titleAlpha));
	        g.drawString(title, (x + shadowOffset) - left + right, y + shadowOffset);
		}
		
		int red = color.getRed();
	    int green = color.getGreen();
	    int blue = color.getBlue();
	    g.setColor(new Color(red, green, blue, titleAlpha));
	    g.drawString(title, x - left + right, y);
	    
		// One call is one frame: alpha reaches 255 from 0 after 51 calls, and because 300 is a
		// multiple of 5 the offsets land exactly on 0.
		if(titleAlpha < 255) titleAlpha = titleAlpha + 5;
		if(titleAlpha > 255) titleAlpha = 255;
		if(left > 0) left = left - 5;
	    if(right > 0) right = right - 5;
	}
	
	public void mypaint(Graphics g) {
		drawTitle(g, "This is the Title", 140, 60);
	}
	
	public void start() {
		if (thread == null) {
			thread = new Thread(this);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	public void stop() {
		thread = null;

		//double-buffering
		bufImage = null;
		bufGc = null;
		// Releases the thread if it waits for a paint, so it ends now.
		setPainted();
	}

	public void update(Graphics g) {
		// With a buffer, paint fills the background itself, so clearing here is only needed when
		// drawing directly.
		if (bufImage == null) {
			g.clearRect(0, 0, getSize().width, getSize().height);
		}

		paint(g);
	}

	public void paint(Graphics g) {
		// Read once, as run sets them and stop clears them on other threads.
		Image image = bufImage;
		Graphics gc = bufGc;
		if (image != null && gc != null) {
		//double-buffering
			gc.setColor(getBackground());
			gc.fillRect(0, 0, getSize().width, getSize().height);
			mypaint(gc);
			g.drawImage(image, 0, 0, this);
		} else {
			mypaint(g);
		}

		setPainted();
	}

	synchronized void setPainted() {
		painted = true;
		notifyAll();
	}

	/**
	 * Resetting the flag makes the next frame wait for a fresh paint; an exception from wait just
	 * rechecks the flag.
	 */
	synchronized void waitPainted() {
		while (!painted) {
			try {
				wait();
			} catch (Exception e) {
			
			}
		}
		painted = false;
	}

	public void run() {
		bufImage = createImage(getSize().width, getSize().height);
		bufGc = bufImage.getGraphics();

		// stop() sets thread to null and start() may set a new one, so the loop ends at its next
		// check.
		while (thread == Thread.currentThread()) {
			// With the 75 ms delay a 300 px slide takes about 4.5 seconds plus paint time.
			repaint();
			waitPainted();

			if (delay > 0) {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					
				}
			}
		}
	}
}
