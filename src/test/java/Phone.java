import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs the MIDlet in MicroEmulator's headless phone and plays it a frame at a time: a key press
 * is one tick and one paint, as the game loop would do.
 */
abstract class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int STAR = Canvas.KEY_STAR, TWO = Canvas.KEY_NUM2, FOUR = Canvas.KEY_NUM4, FIVE = Canvas.KEY_NUM5, SIX = Canvas.KEY_NUM6, EIGHT = Canvas.KEY_NUM8;
	static GameCanvas canvas;

	@BeforeClass
	public static synchronized void start() throws Exception {
		if (canvas != null)
			return;
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "CMIDlet" });
		for (int i = 0; i < 200 && canvas == null; i++) {
			if (CMIDlet.instance != null)
				canvas = (GameCanvas) Display.getDisplay(CMIDlet.instance).getCurrent();
			Thread.sleep(50);
		}
		// The tests play the frames themselves.
		canvas.stop();
		Thread.sleep(300);
	}

	static void key(int code) {
		canvas.keyPressed(code);
		tick();
	}

	static void keys(int... codes) {
		for (int i = 0; i < codes.length; i++)
			key(codes[i]);
	}

	static void tick() {
		GameCanvas.tick();
		GameCanvas.draw(Image.createImage(240, 320).getGraphics());
	}

	static void ticks(int n) {
		for (int i = 0; i < n; i++)
			tick();
	}

	/** Back at the title menu with nothing open or asked, and music on. */
	static void title() throws Exception {
		for (String flag : new String[] { "exitConfirm", "deleteConfirm", "messageShown", "resultShown", "buyConfirm", "sellMode", "equipMode", "saveConfirm" })
			set(flag, Boolean.FALSE);
		set("stackTop", -1);
		set("selectedIndex", -1);
		((byte[]) get("mainMenuCursor"))[0] = 0;
		MenuScreen.infoMenuCursor[0] = 0;
		GameCanvas.musicOn = true;
		GameCanvas.setState((byte) 2);
	}

	/** Each test starts in the field of a new game. */
	@Before
	public void setUp() throws Exception {
		newGame();
	}

	/** The title with no save. */
	static void noSave() throws Exception {
		title();
		GameCanvas.deleteSave("RMS_GAME_XJ");
		MenuScreen.saveLoaded = false;
	}

	/** A new game, standing in the field. */
	static void newGame() throws Exception {
		noSave();
		key(FIRE);
	}

	static int topScreen() throws Exception {
		return ((Integer) get("selectedIndex")).intValue();
	}

	/** A static field of MenuScreen. */
	static Object get(String field) throws Exception {
		return value(MenuScreen.class, field);
	}

	static void set(String field, Object value) throws Exception {
		assign(MenuScreen.class, field, value);
	}

	static Object value(Class c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	static void assign(Class c, String field, Object value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Calls one of MenuScreen's private static methods. */
	static Object call(String name, Class[] types, Object... args) throws Exception {
		Method m = MenuScreen.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}
}
