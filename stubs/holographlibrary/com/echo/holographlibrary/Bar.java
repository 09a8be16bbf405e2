// Stand-in for HoloGraphLibrary (com.echo.holographlibrary), written for this project.
package com.echo.holographlibrary;

/**
 * One bar of a BarGraph: its colour, its name (shown under it), its value (its height) and
 * the text shown above it.
 */
public class Bar {
    private int color = 0xFF33B5E5;
    private String name = "";
    private float value;
    private String valueString;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    /** The text shown above the bar; the value itself when none was set. */
    public String getValueString() {
        return valueString != null ? valueString : String.valueOf(value);
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }
}
