/**
 * The table the guard fields of MenuScreen (guard8..guard13) and BattleScene (guardKey14..17)
 * are compared with. Entries 0 to 7 are unused.
 */
public class Guard {
	public static final int[] keys = { 0, 0, 0, 0, 0, 0, 0, 0, 50555, 41168, 45914, 23456, 58654, 26500, 24808, 58654, 49803, 58654 };
}
