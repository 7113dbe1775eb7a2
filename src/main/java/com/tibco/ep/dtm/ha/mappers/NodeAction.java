package com.tibco.ep.dtm.ha.mappers;

/**
 * enum to indicate a change in cluster node membership
 *
 */
enum NodeAction { ADD_NODE, REMOVE_NODE };
