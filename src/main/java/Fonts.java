/*
 * Exposes one shared small plain system font, its line height and the width of one wide
 * ideographic glyph for text layout.
 */
import javax.microedition.lcdui.Font;

public interface Fonts {

    static int initFontHeight() {
        return Fonts.font.getHeight();
    }

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final int fontHeight = initFontHeight();
    public static final int glyphWidth = font.stringWidth("\u5b57");
}
