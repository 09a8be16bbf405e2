package com.obtanor.atworkseries.data;

import java.io.Serializable;

/**
 * A label shown to the user and the value it stands for (a status id, a record type, a text).
 * checked holds the row's state in multi-choice lists.
 */
public class LabelValueItem implements Serializable {

	public String label;
	public String value;
	public boolean checked;
	private boolean hideDivider;

	public LabelValueItem(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public boolean hideDivider() {
		return hideDivider;
	}

	@Override
	public String toString() {
		return label;
	}

}
