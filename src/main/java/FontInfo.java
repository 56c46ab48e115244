import javax.microedition.lcdui.Font;

/**
 * The one font the menus draw with, and its measures.
 */
public class FontInfo {
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final int lineHeight = font.getHeight();
	/** Width of one CJK character. */
	public static final int charWidth = font.charWidth('\u4e00');
	/** Added to a vertical centre to get the baseline that centres a line drawn with anchor 65. */
	public static final int textOffset = font.getBaselinePosition() - lineHeight / 2;
}
