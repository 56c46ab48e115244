/**
 * Edge-triggered keys as bit masks: up 1, down 2, left 4, right 8, * 16384, left soft key 65536,
 * right soft key 131072, fire 262144. Number keys 2, 4, 6, 8 and 5 give the masks of up, left,
 * right, down and fire. A key counts in the first frame after it is pressed.
 */
public class Input {
	private static int pending;
	private static int pressed;

	/** Called from the key event with the key's mask. */
	public static synchronized void press(int mask) {
		pending |= mask;
	}

	/** Called by the loop before each update: the keys pressed since the last frame. */
	public static synchronized void poll() {
		pressed = pending;
		pending = 0;
	}

	public static boolean isKeyPressed(int mask) {
		return (pressed & mask) != 0;
	}

	public static boolean anyKeyPressed() {
		return pressed != 0;
	}

	public static void clearKeys() {
		pressed = 0;
	}
}
