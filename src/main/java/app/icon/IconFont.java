package app.icon;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Glyphs are looked up by name, and getting the typeface takes a Context.
 */
public interface IconFont {

    Typeface getTypeface(Context context); // return the corresponding typeface

    String getMappingPrefix(); // get the prefix (string) mapping to this font set

    IconGlyph getIcon(String name); // based on the name, return the corresponding icon
}
