import javax.microedition.lcdui.Graphics;

/**
 * The scene's map of 16-pixel tiles, one digit a tile (GameData.tileColors), and the view on it.
 */
public class TileMap {
	public static final int TILE = 16;
	private static String[] rows;
	public static int viewX;
	public static int viewY;

	public static void load(String[] map) {
		rows = map;
	}

	public static int width() {
		return rows[0].length() * TILE;
	}

	public static int height() {
		return rows.length * TILE;
	}

	/** Grass and road; outside the map nothing is. */
	public static boolean isWalkable(int tx, int ty) {
		return ty >= 0 && ty < rows.length && tx >= 0 && tx < rows[0].length() && rows[ty].charAt(tx) < '2';
	}

	/** The world point at the screen's top left; clamp keeps the screen inside the map. */
	public static void setView(int x, int y, boolean clamp) {
		if (clamp) {
			x = Math.max(0, Math.min(x, width() - 240));
			y = Math.max(0, Math.min(y, height() - 320));
		}
		viewX = x;
		viewY = y;
	}

	/** Sets the view and draws the tiles it shows; black outside the map. */
	public static void draw(Graphics g, int x, int y, boolean clamp) {
		setView(x, y, clamp);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		for (int ty = Math.max(0, viewY / TILE); ty < rows.length && ty * TILE < viewY + 320; ty++)
			for (int tx = Math.max(0, viewX / TILE); tx < rows[ty].length() && tx * TILE < viewX + 240; tx++) {
				g.setColor(GameData.tileColors[rows[ty].charAt(tx) - '0']);
				g.fillRect(tx * TILE - viewX, ty * TILE - viewY, TILE, TILE);
			}
	}
}
