import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One picture played through timed frames. frames[action][frame] is {ticks, dx, dy, event, hit}:
 * how many ticks the frame shows, where the picture moves from the anchor point, the frame event
 * it carries (0 none) and whether it is a hit frame (1).
 */
public class Animation {
	private final Image image;
	private final short[][][] frames;

	public Animation(Image image, short[][][] frames) {
		this.image = image;
		this.frames = frames;
	}

	/** Draws the picture centred on (x, y) moved by the frame's offset, mirrored when flip. */
	public void draw(Graphics g, int action, int frame, int x, int y, boolean flip) {
		short[] f = frames[action][frame];
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + (flip ? -f[1] : f[1]), y + f[2], Graphics.HCENTER | Graphics.VCENTER);
	}

	/** One tick on cursor {frame, tick}; after the last tick of the last frame it is back at 0,0. */
	public void advance(int action, short[] cursor) {
		cursor[1]++;
		if (cursor[1] >= frames[action][cursor[0]][0]) {
			cursor[1] = 0;
			cursor[0]++;
			if (cursor[0] >= frames[action].length)
				cursor[0] = 0;
		}
	}

	public short getEvent(int action, int frame) {
		return frames[action][frame][3];
	}

	public boolean isHit(int action, int frame) {
		return frames[action][frame][4] != 0;
	}
}
