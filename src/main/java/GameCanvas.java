/*
 * Runs the game on its own thread: about every 66 ms it polls keys, updates the current state
 * (title and menus, the field walk, or a battle), clears the keys, advances fade, flash and shake,
 * then repaints. All state is static and shared: the party, the current scene's points and their
 * actors, the camera, quests and battle results. The field walk, the start of a battle, and saving
 * and loading all read and write this shared state. Entering a scene rebuilds its points and
 * enemies from GameData, while actors 0 to 2 stay the heroes. A save is one record store record,
 * written and read field by field in the same order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The screen, the loop and the game's state. States: 2 title, 4 field, 5 battle, 7 a menu over
 * the field, 8 back from a shop, the gambling table or a battle (resumes the field). Each tick
 * updates by state and then clears the keys.
 */
public class GameCanvas extends Canvas implements Runnable {
	public static final byte BATTLE = 5;
	/**
	 * Read by tick and draw to pick what to update and paint; change it through setState so that
	 * state 2 also pushes the title menu.
	 */
	public static byte state;
	/**
	 * start launches a thread only while this is false, and the loop in run ends once stop clears
	 * it.
	 */
	private static boolean running;
	private static Image titleImage;
	/** Icons of kind 1 (relics) and 2 (items and skills). */
	private static final Image[] iconStrips = { Utils.loadImage("icon1"), Utils.loadImage("icon2") };

	public static int hintId;
	public static int menuDirection;
	public static int menuTimer;
	public static int idleTicks;
	public static int sceneMode;

	/** Music: 0 title, 1 the scene, 2 battle. */
	public static short[] soundIds = { 0, 1, 2 };
	/**
	 * Indexed by sceneIndex in enterScene, tick and restoreScene to pick the sound id of a scene.
	 */
	public static short[] sceneMusic = { 1 };
	public static Player bgm;
	public static boolean musicOn = true;

	public static int sceneIndex;
	public static int savedScene;
	public static int shopId;
	/**
	 * Top-left of the view in world pixels, copied back from TileMap by followLeader; drawField
	 * subtracts it from every world position.
	 */
	public static int cameraX;
	public static int cameraY;
	/** The shake offset. */
	public static short[] cameraOffset = new short[2];
	/** Heroes 0 to 2, then the scene's enemies. */
	private static Vector actors = new Vector();
	/** The scene's points (GameData.scenePoints) and their actors: encounters and scene enemies. */
	private static short[][] points;
	/**
	 * Same length and order as points: a BattleScene for kind 0, an Enemy for kind 3, and null for
	 * the other kinds.
	 */
	private static Actor[] pointActors;

	public static int[] partyIds;
	public static int partySize;
	public static Hero[] parties;
	/**
	 * Saved as raw bytes and read back with readFully into this same array, so its length must
	 * stay the same between a save and a load.
	 */
	public static byte[] questStates = new byte[3];
	public static String[] questTexts = { "寻找师父", "师父下山多日未归，去山下打听他的消息。", "除掉山贼", "山路上的山贼骚扰过往行人，去教训他们。", "狼牙", "收集野狼的牙交给村口的猎户。" };
	/** Per encounter point: 1 won, -1 lost or bought, 0 not fought. */
	public static short[] battleResults = new short[16];

	public static Animation[] animations;
	public static short battleEffectAnim = 6;
	/**
	 * fadeTimer counts down from fadeTicks; drawOverlay turns what is left into the black's alpha.
	 */
	private static int fadeDir;
	private static int fadeTicks;
	private static int fadeTimer;
	private static int flashTicks;
	private static int shakeTicks;
	private static int shakeAmplitude;

	/**
	 * The menu UI is set up first, because setState(2) below pushes title screen 0.
	 */
	public GameCanvas() {
		MenuScreen.initUi();
		MenuScreen.loadUiResources();
		animations = new Animation[GameData.animKinds.length];
		// One Animation per animKinds entry, using image anim{i} and the frame table that the kind
		// selects.
		for (int i = 0; i < animations.length; i++)
			animations[i] = new Animation(Utils.loadImage("anim" + i), GameData.animFrames[GameData.animKinds[i]]);
		titleImage = Utils.loadImage("title");
		// Only tells whether the record store exists; nothing is read until a load.
		MenuScreen.saveLoaded = hasSave("RMS_GAME_XJ");
		setState((byte) 2);
	}

	public void start() {
		if (running)
			return;
		running = true;
		new Thread(this).start();
	}

	public void stop() {
		running = false;
	}

	public void run() {
		// Aims at 66 ms a frame: the time spent ticking and painting is taken off the sleep, and a
		// slow frame is not made up. For example, 40 ms of work sleeps 26 ms, and 80 ms sleeps 0
		// ms.
		while (running) {
			long started = System.currentTimeMillis();
			tick();
			repaint();
			// Forces the paint to happen before the sleep, so each frame shows the state that was
			// just updated.
			serviceRepaints();
			long rest = 66 - (System.currentTimeMillis() - started);
			if (rest > 0)
				try {
					Thread.sleep(rest);
				} catch (InterruptedException e) {
				}
		}
	}

	/** One frame: the keys pressed since the last one, the update of the state, the effects. */
	public static void tick() {
		// Polled before the update and cleared after it, so each press counts for exactly one
		// tick.
		Input.poll();
		switch (state) {
		case 2:
		case 7:
			MenuScreen.reloadCurrentScreen();
			break;
		case 4:
			updateField();
			if (state != BATTLE)
				break;
			// A battle that starts takes its first step, which loads it, before it is drawn.
		case BATTLE:
			BattleScene.step();
			// Battle resources are released on the first tick the state leaves BATTLE, whichever
			// state the battle went to.
			if (state != BATTLE)
				BattleScene.release();
			// Modes 1 to 3 come back through restoreScene and state 8; the others straight to 4.
			if (state == 4)
				playMusic(sceneMusic[sceneIndex]);
			break;
		// Back from a shop, the gambling table or a battle, the field is drawn for one tick before
		// updates resume in state 4.
		case 8:
			setState((byte) 4);
			break;
		}
		Input.clearKeys();
		// Runs in the same tick an effect starts, so a fade started during this tick has already
		// lost one tick; startFade(1, 10) ends this tick with fadeTimer 9.
		updateEffects();
	}

	protected void paint(Graphics g) {
		draw(g);
	}

	public static void draw(Graphics g) {
		g.setFont(FontInfo.font);
		// The screen is a fixed 240 by 320.
		g.setClip(0, 0, 240, 320);
		switch (state) {
		case 2:
			// Falls back to the title picture when no menu has cached a background; anchor 20 is
			// TOP | LEFT.
			if (MenuScreen.cachedImage == null)
				MenuScreen.cachedImage = titleImage;
			g.drawImage(MenuScreen.cachedImage, 0, 0, 20);
			MenuScreen.drawScreenStack(g);
			break;
		case 4:
		case 8:
			drawField(g);
			break;
		case 7:
			drawField(g);
			MenuScreen.drawScreenStack(g);
			break;
		case BATTLE:
			BattleScene.paint(g);
			break;
		}
	}

	protected void keyPressed(int keyCode) {
		Input.press(keyMask(keyCode));
	}

	/**
	 * A held key repeats as fresh presses, so holding a direction keeps stepping a tile each
	 * repeat.
	 */
	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * Maps a key to its Input bit: 1 up, 2 down, 4 left, 8 right, 16384 star, 65536 and 131072 the
	 * two soft keys, 262144 fire or 5. Number keys are checked before game actions, and any other
	 * key gives 0, which sets no bit.
	 */
	private int keyMask(int keyCode) {
		switch (keyCode) {
		case -6:
			return 65536;
		case -7:
			return 131072;
		case KEY_STAR:
			return 16384;
		case KEY_NUM2:
			return 1;
		case KEY_NUM8:
			return 2;
		case KEY_NUM4:
			return 4;
		case KEY_NUM6:
			return 8;
		case KEY_NUM5:
			return 262144;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case FIRE:
			return 262144;
		}
		return 0;
	}

	/** 2 shows the title menu with its music. */
	public static void setState(byte s) {
		state = s;
		if (s == 2) {
			MenuScreen.pushScreen(0);
			playMusic(soundIds[0]);
		}
	}

	private static void playMusic(int id) {
		// The old track is stopped before the new one loads; with music off the track is loaded
		// but not played.
		Utils.stopSound(bgm);
		bgm = Utils.loadSound(id);
		if (musicOn)
			Utils.playSound(bgm);
	}

	public static void exitGame() {
		Utils.stopSound(bgm);
		// The loop is stopped before the MIDlet reports that it has ended.
		CMIDlet.instance.destroyApp(true);
		CMIDlet.instance.notifyDestroyed();
	}

	public static Actor getActor(int id) {
		// Ids 0 to 2 are the heroes; enemies added to the scene follow from 3.
		return (Actor) actors.elementAt(id);
	}

	/** An enemy of an enemyInfo row; added to the scene, it also gets the next actor id. */
	public static Actor createEnemy(short[] row, boolean addToScene) {
		Enemy enemy = new Enemy(row);
		if (addToScene)
			actors.addElement(enemy);
		return enemy;
	}

	/** A party of the three heroes with their first equipment, items, money and quests. */
	public static void startNewGame(int scene) {
		createParty();
		Hero.addEquipment(Item.create(0, 0));
		Hero.addEquipment(Item.create(0, 1));
		Hero.addEquipment(Item.create(0, 3));
		// Looks up the equipment stored under the keys "0" and "1" of the bag.
		parties[0].equip((Item) Hero.equipBag.get("0"));
		parties[1].equip((Item) Hero.equipBag.get("1"));
		for (int i = 0; i < 3; i++)
			Hero.addItem(Item.create(1, 0));
		Hero.addItem(Item.create(1, 2));
		parties[0].addMoney(1500);
		questStates = new byte[] { 10, 99, 100 };
		// Adds one quest id, as a string, for each entry of questStates.
		for (int i = 0; i < questStates.length; i++)
			Hero.questIds.addElement(String.valueOf(i));
		enterScene(scene);
	}

	private static void createParty() {
		// Clears actors and bags before adding the heroes, so the heroes get actor ids 0 to 2;
		// battleResults goes back to 16 zeros (not fought).
		actors.removeAllElements();
		Hero.itemBag.clear();
		Hero.equipBag.clear();
		Hero.questIds.removeAllElements();
		battleResults = new short[16];
		partySize = 3;
		partyIds = new int[] { 0, 1, 2 };
		parties = new Hero[partySize];
		for (int i = 0; i < partySize; i++) {
			parties[i] = new Hero(i);
			actors.addElement(parties[i]);
		}
		MenuScreen.setGameState(parties[0]);
	}

	/** Builds the scene's points and enemies, puts the leader at the start, plays its music. */
	public static void enterScene(int n) {
		sceneIndex = n;
		TileMap.load(GameData.sceneMaps[n]);
		// Drops the previous scene's enemies and keeps the three heroes, so new enemies get ids
		// from 3.
		actors.setSize(3);
		points = GameData.scenePoints[n];
		pointActors = new Actor[points.length];
		for (int i = 0; i < points.length; i++) {
			// A point row is {kind, tile x, tile y, data...}; kinds 1 and 2 (shop, gambling table)
			// get no actor.
			short[] p = points[i];
			if (p[0] == 0) {
				BattleScene encounter = new BattleScene();
				// Copies p[3] to p[14] into props[16] to props[27], the last 12 of the 28 props.
				for (int k = 0; k < 12; k++)
					encounter.props[16 + k] = p[3 + k];
				pointActors[i] = encounter;
			} else if (p[0] == 3) {
				pointActors[i] = createEnemy(GameData.enemyInfo[p[3]], true);
				// p[4] is the level; resetStats then recomputes the stats for that level from the
				// enemy's base and growth.
				pointActors[i].handleEvent(p[4], false);
				pointActors[i].resetStats();
				pointActors[i].setAction((short) 5);
			}
			if (pointActors[i] != null)
				pointActors[i].setPosition(p[1] * TileMap.TILE + 8, p[2] * TileMap.TILE + 8);
		}
		Hero leader = parties[0];
		leader.setPosition(GameData.sceneStarts[n][0] * TileMap.TILE + 8, GameData.sceneStarts[n][1] * TileMap.TILE + 8);
		leader.resetAnimation();
		followLeader();
		playMusic(sceneMusic[n]);
		setState((byte) 4);
	}

	/** Back from a scripted battle: the field's view and music. */
	public static void restoreScene() {
		// Reuses the camera kept from before the battle instead of recentring on the leader.
		TileMap.setView(cameraX, cameraY, true);
		playMusic(sceneMusic[sceneIndex]);
	}

	private static void followLeader() {
		// Asks for a view with the leader at the middle of the 240 by 320 screen, then reads back
		// the view TileMap settled on rather than the requested one.
		TileMap.setView(parties[0].props[8] - 120, parties[0].props[9] - 160, true);
		cameraX = TileMap.viewX;
		cameraY = TileMap.viewY;
	}

	/** The point on tile (tx, ty), or -1. */
	private static int pointAt(int tx, int ty) {
		// First point on the tile wins; a scan over every point.
		for (int i = 0; i < points.length; i++)
			if (points[i][1] == tx && points[i][2] == ty)
				return i;
		return -1;
	}

	/**
	 * Indexed by facing (0 down, 1 up, 2 left, 3 right), with y growing downward.
	 */
	private static final int[] stepX = { 0, 0, -1, 1 };
	private static final int[] stepY = { 1, -1, 0, 0 };

	/**
	 * Arrows and 2/4/6/8 step the leader a tile onto grass or road that no point stands on; 5 or
	 * fire acts on the point the leader faces; the soft keys open the info and game menus.
	 */
	private static void updateField() {
		Hero leader = parties[0];
		// Only one direction counts per tick, checked in the order down, up, left, right; because
		// of the else-ifs below, a direction also takes priority over fire and the soft keys.
		int dir = Input.isKeyPressed(2) ? 0 : Input.isKeyPressed(1) ? 1 : Input.isKeyPressed(4) ? 2 : Input.isKeyPressed(8) ? 3 : -1;
		int tx = leader.props[8] / TileMap.TILE;
		int ty = leader.props[9] / TileMap.TILE;
		if (dir >= 0) {
			// The leader turns even when the step is blocked.
			leader.setFacing((short) dir);
			if (TileMap.isWalkable(tx + stepX[dir], ty + stepY[dir]) && pointAt(tx + stepX[dir], ty + stepY[dir]) < 0)
				leader.setPosition(leader.props[8] + stepX[dir] * TileMap.TILE, leader.props[9] + stepY[dir] * TileMap.TILE);
		} else if (Input.isKeyPressed(262144)) {
			int p = pointAt(tx + stepX[leader.getFacing()], ty + stepY[leader.getFacing()]);
			if (p >= 0)
				act(p);
		} else if (Input.isKeyPressed(65536)) {
			MenuScreen.pushScreen(101);
			setState((byte) 7);
		} else if (Input.isKeyPressed(131072)) {
			MenuScreen.pushScreen(108);
			setState((byte) 7);
		}
		// Only the leader and scene enemies animate on the field; encounter points are drawn as
		// plain squares.
		leader.updateAnimation();
		for (int i = 0; i < pointActors.length; i++)
			if (pointActors[i] instanceof Enemy)
				pointActors[i].updateAnimation();
		followLeader();
	}

	/** An encounter starts its battle; a shop or gambling table opens its screen. */
	private static void act(int p) {
		// Kind 3, a scene enemy, does nothing when faced.
		switch (points[p][0]) {
		case 0:
			Utils.stopSound(bgm);
			BattleScene encounter = (BattleScene) pointActors[p];
			encounter.copyStats();
			encounter.startBattle();
			// Runs inside updateField during state 4, so tick falls through into BattleScene.step
			// in this same tick.
			BattleScene.enter();
			BattleScene.setSelected(p);
			setState(BATTLE);
			break;
		case 1:
		case 2:
			// p[3] picks the shop; kind 1 opens screen 107 and kind 2 opens screen 124.
			shopId = points[p][3];
			MenuScreen.pushScreen(points[p][0] == 1 ? 107 : 124);
			setState((byte) 7);
			break;
		}
	}

	private static void drawField(Graphics g) {
		TileMap.draw(g, cameraX, cameraY, true);
		for (int i = 0; i < points.length; i++) {
			int x = points[i][1] * TileMap.TILE + 8 - cameraX;
			int y = points[i][2] * TileMap.TILE + 8 - cameraY;
			// A scene enemy draws itself; other kinds draw a 14-pixel square in their kind's
			// colour with the kind's name centred on it.
			if (points[i][0] == 3) {
				pointActors[i].paintOverlay(g, x, y);
				continue;
			}
			g.setColor(GameData.pointColors[points[i][0]]);
			g.fillRect(x - 7, y - 7, 14, 14);
			g.setColor(0xffffff);
			g.drawString(GameData.pointNames[points[i][0]], x, y + FontInfo.textOffset, Graphics.BASELINE | Graphics.HCENTER);
		}
		// Drawn last, so the leader stays on top of every point.
		parties[0].paintOverlay(g, parties[0].props[8] - cameraX, parties[0].props[9] - cameraY);
	}

	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	public static void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform) {
		// Only reorders the arguments of Graphics.drawRegion.
		g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
	}

	/** Icon iconId of the 16-pixel strip "icon{kind}", centred on (cx, cy); -1 draws none. */
	public static void drawIcon(Graphics g, byte kind, int iconId, int cx, int cy) {
		if (iconId < 0)
			return;
		Image strip = iconStrips[kind - 1];
		// The source x wraps at the strip's width; with a 128-pixel strip, icon 9 starts at 144 %
		// 128 = 16, the second icon.
		drawImageRegion(g, strip, iconId * 16 % strip.getWidth(), 0, 16, 16, cx, cy, Graphics.HCENTER | Graphics.VCENTER, 0);
	}

	public static DataInputStream openStream(String name) {
		// The name is looked up from the root of the application's resources.
		return new DataInputStream(GameCanvas.class.getResourceAsStream("/" + name));
	}

	/** dir -1 fades in from black, 1 out to black, over ticks. */
	public static void startFade(int dir, int ticks) {
		// fadeInDone and fadeOutDone turn true once the timer reaches 0 with the matching
		// direction.
		fadeDir = dir;
		fadeTicks = ticks;
		fadeTimer = ticks;
	}

	public static boolean fadeInDone() {
		return fadeDir == -1 && fadeTimer == 0;
	}

	public static boolean fadeOutDone() {
		return fadeDir == 1 && fadeTimer == 0;
	}

	public static void flashScreen(int ticks) {
		flashTicks = ticks;
	}

	public static void shakeScreen(int amplitude, int ms) {
		shakeAmplitude = amplitude;
		// Milliseconds become 66 ms ticks: 500 ms gives 7 ticks, and under 66 ms gives no shake.
		shakeTicks = ms / 66;
	}

	private static void updateEffects() {
		if (fadeTimer > 0)
			fadeTimer--;
		if (flashTicks > 0)
			flashTicks--;
		if (shakeTicks > 0) {
			shakeTicks--;
			// Each tick picks a new offset within the amplitude either side of zero; the last tick
			// puts the camera back at 0.
			cameraOffset[0] = (short) (shakeTicks == 0 ? 0 : Utils.random(shakeAmplitude * 2 + 1) - shakeAmplitude);
			cameraOffset[1] = (short) (shakeTicks == 0 ? 0 : Utils.random(shakeAmplitude * 2 + 1) - shakeAmplitude);
		}
	}

	/** The fade's black and the flash's white over the screen. */
	public static void drawOverlay(Graphics g) {
		if (fadeDir != 0) {
			// Fade-in uses the ticks left, so it starts black and clears; fade-out uses the ticks
			// gone, so it darkens. Out over 10 ticks with 4 left: shown 6, alpha 255 * 6 / 10 =
			// 153. fadeDir stays set afterwards, so a finished fade-out keeps the screen black.
			int shown = fadeDir == -1 ? fadeTimer : fadeTicks - fadeTimer;
			int alpha = 255 * shown / fadeTicks;
			if (alpha > 0)
				Utils.fillTranslucentRect(g, 0, 0, 240, 320, alpha << 24);
		}
		if (flashTicks > 0)
			Utils.fillTranslucentRect(g, 0, 0, 240, 320, 0xa0ffffff);
	}

	private static boolean hasSave(String name) {
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores gives null when the MIDlet has no stores, hence the null check.
		for (int i = 0; stores != null && i < stores.length; i++)
			if (stores[i].equals(name))
				return true;
		return false;
	}

	public static void deleteSave(String name) {
		try {
			// A store that does not exist just does nothing.
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	/** Party, levels, exp, HP, MP, equipment, skill levels, bags, quests, money, battle results, scene. */
	public static boolean saveGame(String name, int rec) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			savedScene = sceneIndex;
			out.writeByte(sceneIndex);
			// Only the leader's money is written.
			out.writeInt(parties[0].getMoney());
			for (int i = 0; i < partySize; i++) {
				Hero hero = parties[i];
				out.writeShort(hero.stats[16]);
				out.writeShort(hero.stats[31]);
				out.writeShort(hero.stats[1]);
				out.writeShort(hero.stats[3]);
				for (int k = 0; k < hero.equipSlots.length; k++)
					out.writeShort(hero.equipSlots[k]);
				for (int k = 0; k < hero.skills.length; k++)
					out.writeShort(hero.skills[k].values[2]);
			}
			writeBag(out, Hero.itemBag);
			writeBag(out, Hero.equipBag);
			out.writeByte(Hero.questIds.size());
			for (int i = 0; i < Hero.questIds.size(); i++)
				out.writeUTF((String) Hero.questIds.elementAt(i));
			out.write(questStates);
			for (int i = 0; i < battleResults.length; i++)
				out.writeShort(battleResults[i]);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(name, true);
			// Record ids start at 1: record rec is overwritten once the store holds at least rec
			// records, otherwise the data is appended. In an empty store, rec 1 is added as record
			// 1.
			if (store.getNumRecords() >= rec)
				store.setRecord(rec, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes a count, then type, template id and count per item, in the Hashtable's enumeration
	 * order.
	 */
	private static void writeBag(DataOutputStream out, Hashtable bag) throws java.io.IOException {
		out.writeShort(bag.size());
		for (Enumeration e = bag.elements(); e.hasMoreElements();) {
			Item item = (Item) e.nextElement();
			out.writeShort(item.getType());
			out.writeShort(item.getTemplateId());
			out.writeShort(item.getCount());
		}
	}

	/** False when there is no save. */
	public static boolean loadGame(String name, int rec) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(rec)));
			store.closeRecordStore();
			createParty();
			// The scene is not entered here; the caller gets it from savedScene.
			savedScene = in.readByte();
			// Added to the fresh party's money, which starts at 0 after createParty.
			parties[0].addMoney(in.readInt());
			for (int i = 0; i < partySize; i++) {
				Hero hero = parties[i];
				hero.stats[16] = in.readShort();
				hero.stats[31] = in.readShort();
				short hp = in.readShort();
				short mp = in.readShort();
				for (int k = 0; k < hero.equipSlots.length; k++)
					hero.equipSlots[k] = in.readShort();
				// Maxima are recomputed from level and equipment first; HP and MP are then raised
				// from 0 so they stay within them. A saved HP of 0 makes the hero dead again.
				hero.resetStats();
				hero.stats[1] = 0;
				hero.stats[3] = 0;
				hero.changeHp(hp);
				hero.changeMp(mp);
				for (int k = 0; k < hero.skills.length; k++)
					hero.skills[k].values[2] = in.readShort();
			}
			readBag(in, Hero.itemBag);
			readBag(in, Hero.equipBag);
			for (int i = in.readByte(); i > 0; i--)
				Hero.questIds.addElement(in.readUTF());
			// Reads exactly questStates.length bytes into the existing array.
			in.readFully(questStates);
			for (int i = 0; i < battleResults.length; i++)
				battleResults[i] = in.readShort();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void readBag(DataInputStream in, Hashtable bag) throws java.io.IOException {
		for (int i = in.readShort(); i > 0; i--) {
			// Type and template id read in the order writeBag wrote them; the saved count goes
			// into values[2], and the bag key is the item's id as a string.
			Item item = Item.create(in.readShort(), in.readShort());
			item.values[2] = in.readShort();
			bag.put(String.valueOf(item.getId()), item);
		}
	}
}
