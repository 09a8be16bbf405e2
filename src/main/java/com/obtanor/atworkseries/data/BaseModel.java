package com.obtanor.atworkseries.data;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Common parent of the stored records: the creation and last-update stamps of the row (dc, lu).
 */
public class BaseModel implements Serializable {

	private Calendar createdDate;
	private Calendar updatedDate;

	public void setCreatedDate(Calendar createdDate) {
		this.createdDate = createdDate;
	}

	public void setUpdatedDate(Calendar updatedDate) {
		this.updatedDate = updatedDate;
	}

}
