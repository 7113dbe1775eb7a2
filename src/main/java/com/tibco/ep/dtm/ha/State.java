package com.tibco.ep.dtm.ha;

/** General state enumeration for DTM elements.  Objects can be created in INITIAL state and transition
 *  to CONFIGURED state.  
 * 
 *
 */
public enum State {
	/** Initial state - element is incomplete, and has not been validated 
	 *  
	 */
	INITIAL,
	/** Configured state - element is complete and validated. 
	 * 
	 */
	CONFIGURED;
}
