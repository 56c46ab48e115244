/**
 * Bullet types, each a list of pieces: {motion (0 moves by angle and speed), animation id, action,
 * 0, angle, speed, action once hit (-1 none), x acceleration, y acceleration, x offset (-1 screen
 * edge, -2 random), y offset (likewise), flags (16 loops), lifetime (1 ends, <0 waits), frame mode}.
 */
public class BulletData {
	public static final short[][][] definitions = { { { 1, 7, 0, 0, 0, 0, -1, 0, 0, -10, -12, 0, 0, 0 }, { 1, 7, 0, 0, 0, 0, -1, 0, 0, 10, -6, 0, -3, 0 }, { 1, 7, 0, 0, 0, 0, -1, 0, 0, 0, 6, 0, -6, 0 } },
			{ { 0, 7, 1, 0, 180, 6, -1, 0, 0, 0, -10, 16, 25, 0 } } };
}
