import javax.microedition.lcdui.Graphics;

/**
 * An animation played at a place for a number of passes: a skill or item effect, or an actor's
 * own action. The frame just entered tells its event and whether it is a hit frame.
 */
public class EffectSprite {
	public Actor owner;
	public int x;
	public int y;
	private int animId;
	private int action;
	private boolean flip;
	private int passes;
	private final short[] cursor = new short[2];
	private boolean started;
	private boolean entered;

	public EffectSprite(Actor owner, int animId, int action, int x, int y, boolean flip, int passes) {
		this.owner = owner;
		this.x = x;
		this.y = y;
		this.flip = flip;
		start(animId, action, passes);
	}

	/** Plays action from its first frame, which counts as entered on the next update. */
	void start(int animId, int action, int passes) {
		this.animId = animId;
		this.action = action;
		this.passes = passes;
		cursor[0] = 0;
		cursor[1] = 0;
		started = false;
		entered = false;
	}

	void update() {
		if (!started) {
			started = true;
			entered = true;
			return;
		}
		GameCanvas.animations[animId].advance(action, cursor);
		entered = cursor[1] == 0;
		// Coming back to frame 0 ends a pass; the frame entered then belongs to no pass.
		if (entered && cursor[0] == 0 && --passes <= 0)
			entered = false;
	}

	void draw(Graphics g, int x, int y) {
		GameCanvas.animations[animId].draw(g, action, cursor[0], x, y, flip);
	}

	void setFlip(boolean flip) {
		this.flip = flip;
	}

	public boolean hasFrameEvent() {
		return entered && (getFrameEvent() != 0 || isHitFrame());
	}

	public int getFrameEvent() {
		return GameCanvas.animations[animId].getEvent(action, cursor[0]);
	}

	public boolean isHitFrame() {
		return GameCanvas.animations[animId].isHit(action, cursor[0]);
	}

	public int getFlip() {
		return flip ? 1 : 0;
	}

	public boolean isFinished() {
		return passes <= 0;
	}
}
