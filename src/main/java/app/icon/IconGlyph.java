package app.icon;

/**
 * Pairs one character with the icon font that supplies its typeface.
 */
public interface IconGlyph {

    IconFont getFontSet(); // get the fontset to which this glyph belongs.

    char getCharacter();    // get the corresponding character to this glyph.

}
