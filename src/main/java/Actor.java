import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Anything with stats that stands in a scene or a battle.
 *
 * stats: 0 speed, 1 HP, 2 max HP, 3 MP, 4 max MP, 5 attack, 6 defence, 9 critical %, 10 dodge %,
 * 11 exp (given by an enemy, needed for the next level by a hero), 16 level, 20 turn gauge.
 * props: 4 layer, 6 animation id, 8 x, 9 y. Flags: 8 in the scene, 16 drawn, 256 dead, 512 out of
 * action but alive, 2048 immune. Actions: 0 field idle, 5 battle idle, 6 turn ready, 9 attack or
 * cast (actionVariant picks which), 10 hurt, 11 defend, 12 die.
 */
public abstract class Actor {
	public short[] stats = new short[42];
	public short[] props = new short[28];
	public boolean highlighted;
	public byte actionVariant;
	protected int flags;
	protected int money;
	/** Stats 0 to 11 at level 1, and what each level adds. */
	protected short[] base = new short[12];
	protected short[] growth = new short[12];
	protected short action;
	private short facing;
	private boolean actionDone;
	private final EffectSprite sprite = new EffectSprite(this, 0, 0, 0, 0, false, 1);
	private final Vector effects = new Vector();
	/** Timed stat changes: {stat, value, ticks left}; ticks 0 is a free slot, -1 never ends. */
	private final short[][] modifiers = new short[5][3];
	/** Ticks left of each status of GameData.statusNames, 0 when the actor doesn't have it. */
	private final short[] statusTicks = new short[GameData.statusNames.length];
	private String text;
	private int textTicks;

	public void copyStats() {
	}

	public byte[][] getLootTable() {
		return null;
	}

	public void update() {
	}

	public abstract void handleEvent(int value, boolean flag);

	/** The action. */
	public byte getState() {
		return (byte) action;
	}

	public void paintOverlay(Graphics g, int x, int y) {
		drawUnit(g, x, y);
	}

	public void setFlag(int flag) {
		flags |= flag;
	}

	public void clearFlag(int flag) {
		flags &= ~flag;
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public void setPosition(int x, int y) {
		props[8] = (short) x;
		props[9] = (short) y;
	}

	/** 0 down, 1 up, 2 left, 3 right; the picture faces left and is mirrored to face right. */
	public void setFacing(short facing) {
		this.facing = facing;
		sprite.setFlip(facing == 3);
	}

	public short getFacing() {
		return facing;
	}

	public void setAction(short action) {
		this.action = action;
		actionDone = false;
		sprite.start(props[6], action == 9 ? 13 + actionVariant : action, 1);
	}

	/**
	 * One tick of the action, the spawned effects and the floating text. Attack, hurt and defend
	 * go back to battle idle once played; a dead actor stops after its die action.
	 */
	public void updateAnimation() {
		for (int i = effects.size() - 1; i >= 0; i--) {
			EffectSprite e = (EffectSprite) effects.elementAt(i);
			e.update();
			if (e.isFinished())
				effects.removeElementAt(i);
		}
		if (textTicks > 0)
			textTicks--;
		if (isDead() && actionDone)
			return;
		sprite.update();
		if (sprite.isFinished()) {
			actionDone = true;
			if (!isDead()) {
				if (action >= 9)
					action = 5;
				sprite.start(props[6], action, 1);
			}
		}
	}

	public boolean isActionDone() {
		return actionDone;
	}

	public boolean hasFrameEvent() {
		return sprite.hasFrameEvent();
	}

	public int getFrameEvent() {
		return sprite.getFrameEvent();
	}

	public boolean isHitFrame() {
		return sprite.isHitFrame();
	}

	public int getFlip() {
		return sprite.getFlip();
	}

	/** Busy while an attack, hurt, defend or die plays, or, withText, while a text floats. */
	public boolean isBusy(boolean withText) {
		return action >= 9 && !actionDone || withText && textTicks > 0;
	}

	public EffectSprite spawnEffect(int animId, int action, int x, int y, int dx, int dy, boolean flip, int passes, int layer) {
		// Effects are drawn over their actor, whatever the layer.
		EffectSprite e = new EffectSprite(this, animId, action, x + dx, y + dy, flip, passes);
		effects.addElement(e);
		return e;
	}

	/** A number, or text when text is not null, floating above the actor for a moment. */
	public void showText(int value, String text) {
		this.text = text != null ? text : String.valueOf(value);
		textTicks = 15;
	}

	/** The actor's picture, its effects, its floating text and the target cursor. */
	protected void drawUnit(Graphics g, int x, int y) {
		if (!(isDead() && actionDone))
			sprite.draw(g, x, y);
		for (int i = 0; i < effects.size(); i++) {
			EffectSprite e = (EffectSprite) effects.elementAt(i);
			e.draw(g, e.x + GameCanvas.cameraOffset[0], e.y + GameCanvas.cameraOffset[1]);
		}
		if (textTicks > 0) {
			g.setColor(0xffffff);
			g.drawString(text, x, y - 24 - (15 - textTicks) * 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (highlighted)
			BattleScene.drawCursor(g, x - 6, y - 40, false);
	}

	public boolean isDead() {
		return hasFlag(256);
	}

	/** HP between 0 and max HP; reaching 0 kills. */
	public void changeHp(int delta) {
		stats[1] = (short) Math.max(0, Math.min(stats[2], stats[1] + delta));
		if (stats[1] == 0)
			setFlag(256);
	}

	public void changeMp(int delta) {
		stats[3] = (short) Math.max(0, Math.min(stats[4], stats[3] + delta));
	}

	/** Attack less half the defence, never below 0; returns the damage dealt. */
	public int takeDamage(int attack, int defence) {
		int damage = Math.max(0, attack - defence / 2);
		changeHp(-damage);
		return damage;
	}

	/** A skill's hit: drains mpDrain MP. */
	public void receiveSkill(short mpDrain, short[] effect) {
		changeMp(-mpDrain);
	}

	/**
	 * A skill effect row (GameData.skillEffects): now applies its HP [1] and MP [2] change; timed
	 * adds its attack [3], defence [4], speed [5] and dodge [6] changes for [0] ticks.
	 */
	public void applyModifiers(short[] effect, boolean now, boolean timed) {
		if (now) {
			changeHp(effect[1]);
			changeMp(effect[2]);
			if (effect[1] != 0)
				showText(effect[1], null);
		}
		if (timed)
			for (int k = 0; k < 4; k++)
				if (effect[3 + k] != 0)
					addModifier((short) (k + 1), GameData.modifiedStats[k], effect[3 + k], effect[0], false);
	}

	public void addModifier(short slot, short stat, short value, short ticks, boolean permanent) {
		clearModifier(slot, modifiers[slot][0]);
		stats[stat] += value;
		modifiers[slot][0] = stat;
		modifiers[slot][1] = value;
		modifiers[slot][2] = permanent ? -1 : ticks;
	}

	/** Takes back the change in slot when it is one of stat. */
	public void clearModifier(short slot, short stat) {
		short[] m = modifiers[slot];
		if (m[2] != 0 && m[0] == stat) {
			stats[stat] -= m[1];
			m[2] = 0;
		}
	}

	/** One tick of the timed stat changes. */
	public void updateEffects() {
		for (int i = 0; i < modifiers.length; i++)
			if (modifiers[i][2] > 0 && --modifiers[i][2] == 0)
				stats[modifiers[i][0]] -= modifiers[i][1];
	}

	/** Drops every timed change without taking it back; for a recompute of the stats. */
	protected void dropModifiers() {
		for (int i = 0; i < modifiers.length; i++)
			modifiers[i][2] = 0;
	}

	/** False when the actor has the status already. */
	public boolean addStatus(int id) {
		if (statusTicks[id] > 0)
			return false;
		statusTicks[id] = GameData.statusInfo[id][0];
		return true;
	}

	/** False when the actor doesn't have the status. */
	public boolean removeStatus(int id) {
		if (statusTicks[id] == 0)
			return false;
		statusTicks[id] = 0;
		return true;
	}

	public void clearStatus() {
		for (int i = 0; i < statusTicks.length; i++)
			removeStatus(i);
	}

	/** One tick of each status: every 20 ticks it takes its percent of max HP (at least 1). */
	public void updateStatus() {
		for (int i = 0; i < statusTicks.length; i++) {
			if (statusTicks[i] == 0)
				continue;
			statusTicks[i]--;
			if ((GameData.statusInfo[i][0] - statusTicks[i]) % 20 == 0 && GameData.statusInfo[i][1] > 0) {
				int loss = Math.max(1, stats[2] * GameData.statusInfo[i][1] / 100);
				changeHp(-loss);
				showText(-loss, null);
				if (isDead())
					setAction((short) 12);
			}
		}
	}

	/**
	 * Stats 0 to 11 from base and level and what addBonuses adds, HP and MP kept within the new
	 * maxima; alive again.
	 */
	public void resetStats() {
		for (int i = 0; i < base.length; i++)
			if (i != 1 && i != 3)
				stats[i] = (short) (base[i] + growth[i] * (stats[16] - 1));
		addBonuses();
		clampHpMp();
		clearFlag(256 | 512);
	}

	/** Adds to the stats that resetStats has just computed, before HP and MP are kept within them. */
	protected void addBonuses() {
	}

	private void clampHpMp() {
		stats[1] = (short) Math.min(stats[1], stats[2]);
		stats[3] = (short) Math.min(stats[3], stats[4]);
	}

	/** Alive again: full HP and MP, or, when not full, at least 1 HP. */
	public void restore(boolean full) {
		clearFlag(256 | 512);
		stats[1] = full ? stats[2] : (short) Math.max(1, stats[1]);
		if (full)
			stats[3] = stats[4];
	}

	public int getMoney() {
		return money;
	}

	public void addMoney(int amount) {
		money += amount;
	}

	/** The nearest of 16 direction frames, 0 at angle 0, counting 22.5 degrees a frame. */
	public static short angleToFrame(int angle) {
		return (short) (((angle % 360 + 360) % 360 * 16 + 180) / 360 % 16);
	}
}
