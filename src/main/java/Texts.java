/**
 * Shared texts.
 */
public class Texts {
	/** Equipment categories 0 to 4, the tabs of the equipment screen. */
	public static final String[] equipTypeNames = { "武器", "衣服", "头饰", "鞋子", "饰品" };
}
