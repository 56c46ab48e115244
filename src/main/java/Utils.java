import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Random numbers, resources, sound and small drawing helpers.
 */
public class Utils {
	private static final Random rnd = new Random();
	/** The glyphs of the number strip, left to right, all of one width. */
	private static final String numberGlyphs = "0123456789/-";
	private static Image fill;
	private static int fillColor;

	/** 0 to n-1. */
	public static int random(int n) {
		return Math.abs(rnd.nextInt()) % n;
	}

	/** True with the given percent chance: 0 never, 100 always. */
	public static boolean chance(int percent) {
		return random(100) < percent;
	}

	/** "/name.png", or null when there is none. */
	public static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	/** A looping player for "/sound{id}.wav", or null when it can't be had. */
	public static Player loadSound(int id) {
		try {
			InputStream in = Utils.class.getResourceAsStream("/sound" + id + ".wav");
			Player p = Manager.createPlayer(in, "audio/x-wav");
			p.realize();
			p.setLoopCount(-1);
			return p;
		} catch (Exception e) {
			return null;
		}
	}

	public static void playSound(Player p) {
		if (p == null)
			return;
		try {
			p.start();
		} catch (Exception e) {
		}
	}

	public static void stopSound(Player p) {
		if (p == null)
			return;
		try {
			p.stop();
		} catch (Exception e) {
		}
	}

	/**
	 * Fills the rect with one ARGB colour, blended over what is drawn. It draws an image made of
	 * the colour, since MicroEmulator's drawRGB replaces the pixels instead of blending. The last
	 * image is kept for the next fill of the same size and colour.
	 */
	public static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int argb) {
		if (fill == null || fillColor != argb || fill.getWidth() != w || fill.getHeight() != h) {
			int[] rgb = new int[w * h];
			for (int i = 0; i < rgb.length; i++)
				rgb[i] = argb;
			fill = Image.createRGBImage(rgb, w, h, true);
			fillColor = argb;
		}
		g.drawImage(fill, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static int xComponent(int speed, int angle) {
		return (int) (speed * Math.cos(Math.toRadians(angle)));
	}

	public static int yComponent(int speed, int angle) {
		return (int) (speed * Math.sin(Math.toRadians(angle)));
	}

	/** Draws text with the glyphs of the number strip img, centred in rect {?, x, y, w, h}. */
	public static void drawNumber(Graphics g, Image img, String text, int[] rect) {
		int w = img.getWidth() / numberGlyphs.length();
		int h = img.getHeight();
		int x = rect[1] + (rect[3] - w * text.length()) / 2;
		int y = rect[2] + (rect[4] - h) / 2;
		for (int i = 0; i < text.length(); i++) {
			int glyph = numberGlyphs.indexOf(text.charAt(i));
			if (glyph >= 0)
				GameCanvas.drawImageRegion(g, img, glyph * w, 0, w, h, x + i * w, y, 20, 0);
		}
	}

	/** Draws s in lines no wider than width, lineHeight apart, from (x, y) down. */
	public static void drawParagraph(Graphics g, String s, int x, int y, int width, int lineHeight) {
		Font font = g.getFont();
		int start = 0;
		int lineWidth = 0;
		for (int i = 0; i < s.length(); i++) {
			int w = font.charWidth(s.charAt(i));
			if (lineWidth + w > width && i > start) {
				g.drawString(s.substring(start, i), x, y, 20);
				y += lineHeight;
				start = i;
				lineWidth = 0;
			}
			lineWidth += w;
		}
		g.drawString(s.substring(start), x, y, 20);
	}
}
