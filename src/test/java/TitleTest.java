/*
 * Checks the title menu, which Phone.noSave leaves in state 2 with screen 0 and no save stored,
 * and the screens and confirmations it opens. Keys are pressed and MenuScreen's fields are read by
 * reflection. Tests that need a save enter the field, call GameCanvas.saveGame, and go back with
 * title. The last two tests call MenuScreen's private paging methods and its screen stack
 * directly.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The start, the title menu and the screens it opens. */
public class TitleTest extends Phone {

	@Before
	public void setUp() throws Exception {
		noSave();
	}

	private static int cursor() throws Exception {
		return ((byte[]) get("mainMenuCursor"))[0];
	}

	@Test
	public void startsAtTheTitleMenu() throws Exception {
		assertEquals(2, GameCanvas.state);
		assertEquals(0, topScreen());
	}

	@Test
	public void leftAndRightMoveThroughTheEntriesWrappingAndSkippingEntryThree() throws Exception {
		// Two RIGHTs reach entry 2, and the next step skips 3 to land on 4. Three steps left from
		// 2 pass 1 and 0, then wrap to 6, and RIGHT from 6 wraps to 0.
		keys(RIGHT, RIGHT);
		assertEquals(2, cursor());
		key(SIX);
		assertEquals(4, cursor());
		key(LEFT);
		assertEquals(2, cursor());
		keys(FOUR, FOUR, FOUR);
		assertEquals(6, cursor());
		key(RIGHT);
		assertEquals(0, cursor());
	}

	@Test
	public void newGameWithoutASaveEntersTheField() throws Exception {
		key(FIRE);
		assertEquals(4, GameCanvas.state);
		assertEquals(3, GameCanvas.partySize);
		assertEquals(-1, topScreen());
	}

	@Test
	public void newGameWithASaveAsksAndConfirmDeletesIt() throws Exception {
		key(FIRE);
		assertTrue(GameCanvas.saveGame("RMS_GAME_XJ", 1));
		title();
		// saveLoaded marks a save as present, so the new-game entry asks before going on.
		MenuScreen.saveLoaded = true;
		key(FIRE);
		assertEquals("asks first", 2, GameCanvas.state);
		key(RIGHT_SOFT);
		assertEquals(2, GameCanvas.state);
		assertTrue("back keeps the save", GameCanvas.loadGame("RMS_GAME_XJ", 1));
		// FIRE asks again and LEFT_SOFT confirms: the field opens, the flag clears and loadGame
		// finds nothing.
		keys(FIRE, LEFT_SOFT);
		assertEquals(4, GameCanvas.state);
		assertFalse(MenuScreen.saveLoaded);
		assertFalse(GameCanvas.loadGame("RMS_GAME_XJ", 1));
	}

	@Test
	public void continueLoadsTheSaveAndEntersItsScene() throws Exception {
		key(FIRE);
		GameCanvas.parties[0].addMoney(777);
		int money = GameCanvas.parties[0].getMoney();
		GameCanvas.saveGame("RMS_GAME_XJ", 1);
		title();
		// RIGHT selects continue; getting the 777 back shows the save was loaded, not a new game
		// with 1500.
		keys(RIGHT, FIRE);
		assertEquals(4, GameCanvas.state);
		assertEquals(money, GameCanvas.parties[0].getMoney());
	}

	@Test
	public void continueWithoutASaveStartsANewGame() throws Exception {
		keys(RIGHT, FIRE);
		assertEquals(4, GameCanvas.state);
		assertEquals(1500, GameCanvas.parties[0].getMoney());
	}

	@Test
	public void settingsTurnMusicOffAndOnAndGoBack() throws Exception {
		keys(RIGHT, RIGHT, FIRE);
		assertEquals(126, topScreen());
		key(LEFT_SOFT);
		assertFalse(GameCanvas.musicOn);
		key(LEFT_SOFT);
		assertTrue(GameCanvas.musicOn);
		key(RIGHT_SOFT);
		assertEquals(0, topScreen());
	}

	@Test
	public void helpAndAboutScrollTheirTextAndGoBack() throws Exception {
		keys(LEFT, LEFT, LEFT, FIRE);
		assertEquals(1, topScreen());
		int start = ((Integer) get("scrollOffset")).intValue();
		// Five ticks with no key move the text by 15, so scrolling runs once per tick.
		ticks(5);
		assertEquals("3 pixels a frame", start - 15, ((Integer) get("scrollOffset")).intValue());
		key(RIGHT_SOFT);
		assertEquals(0, topScreen());
		keys(RIGHT, FIRE);
		assertEquals(3, topScreen());
		ticks(3);
		assertTrue(((Integer) get("scrollOffset")).intValue() < start);
		key(RIGHT_SOFT);
		assertEquals(0, topScreen());
	}

	@Test
	public void exitAsksBackCancelsAndConfirmEndsTheMidlet() throws Exception {
		keys(LEFT, FIRE);
		assertEquals(Boolean.TRUE, get("exitConfirm"));
		key(RIGHT_SOFT);
		assertEquals(Boolean.FALSE, get("exitConfirm"));
		assertEquals(0, topScreen());
		keys(FIRE, FIRE);
		assertEquals(-1, topScreen());
		assertNotSame("the phone is back at its MIDlet list", CMIDlet.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void pagedListsCountPagesAndMoveAcrossThem() throws Exception {
		Class[] setup = { byte[].class, int.class, int.class, byte.class, byte.class };
		Class[] move = { byte[].class };
		byte[] list = new byte[8];
		// 10 entries at 4 a page make 3 pages, the last holding 2. movePageUp from the first entry
		// wraps to page 2, entry 1, which is the tenth entry (2 * 4 + 1).
		call("setupPaging", setup, list, 10, 4, (byte) -1, (byte) 2);
		assertEquals("pages", 3, list[2]);
		assertEquals("on the last page", 2, list[4]);
		call("movePageUp", move, list);
		assertEquals("wraps to the last entry", 2, list[1]);
		assertEquals(1, list[0]);
		call("movePageDown", move, list);
		assertEquals("wraps to the first page", 0, list[1]);
		assertEquals(0, list[0]);
		call("setupPaging", setup, list, 8, 4, (byte) -1, (byte) 2);
		assertEquals("a full last page", 4, list[4]);
		list[0] = 3;
		list[1] = 1;
		// The cursor at page 1, entry 3 is entry 7 of 8; shrinking the list to 7 entries moves it
		// to entry 6, the new last one.
		call("updatePaging", new Class[] { byte[].class, int.class }, list, 7);
		assertEquals("a shrunk list keeps the cursor on its last entry", 7 - 1, list[1] * list[3] + list[0]);
	}

	@Test
	public void theScreenStackGoesBackToAScreenAlreadyOnIt() throws Exception {
		MenuScreen.pushScreen(126);
		MenuScreen.pushScreen(1);
		// Pushing 126 again cuts the stack back to where 126 already was, leaving stackTop at 1
		// above the title's screen 0.
		MenuScreen.pushScreen(126);
		assertEquals(126, topScreen());
		assertEquals(1, ((Integer) get("stackTop")).intValue());
		MenuScreen.returnToPrevious();
		assertEquals(0, topScreen());
	}
}
