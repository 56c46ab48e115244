import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void startPhone() throws Exception {
		if (canvas != null)
			return;
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "CMIDlet" });
		for (int i = 0; i < 100 && CMIDlet.instance == null; i++)
			Thread.sleep(50);
		for (int i = 0; i < 100 && canvas == null; i++) {
			canvas = (GameCanvas) Display.getDisplay(CMIDlet.instance).getCurrent();
			Thread.sleep(50);
		}
		canvas.stop();
		Thread.sleep(200);
	}

	@Test
	public void titleShows() {
		assertEquals(2, GameCanvas.state);
		Image img = Image.createImage(240, 320);
		GameCanvas.draw(img.getGraphics());
	}
}
