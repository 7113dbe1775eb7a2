package com.tibco.ep.dtm.ha;

/**Enum that defines region types
 * 
 *
 */
public enum RegionType {
	/**
	 * Only these two values exist, so code branching on a region type has just these cases to
	 * cover.
	 */
	PRIMARY,
	BACKUP;
}
