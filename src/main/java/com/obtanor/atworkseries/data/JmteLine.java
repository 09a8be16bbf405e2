package com.obtanor.atworkseries.data;

import java.util.ArrayList;

/**
 * One row of a print template's line table (JMTE model): its type ("header" or "normal") and its
 * cells.
 */
public class JmteLine {

	public ArrayList<JmteCell> cells = new ArrayList<JmteCell>();
	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
