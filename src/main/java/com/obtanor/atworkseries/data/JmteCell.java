package com.obtanor.atworkseries.data;

/**
 * One cell of a line in a print template's line table (JMTE model: value, align, width).
 */
public class JmteCell {

	public String align;
	public String width;
	private String value;

	public JmteCell() {
	}

	public JmteCell(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
