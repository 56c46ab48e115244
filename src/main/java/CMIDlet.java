/*
 * Creates the game canvas once, shows it full-screen and starts its loop on each start; pausing or
 * destroying only stops that loop and keeps the canvas for a later start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas full-screen and runs its loop.
 */
public class CMIDlet extends MIDlet {
	public static CMIDlet instance;
	private GameCanvas canvas;

	public CMIDlet() {
		instance = this;
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
			canvas.setFullScreenMode(true);
		}
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	protected void pauseApp() {
		canvas.stop();
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stop();
	}
}
