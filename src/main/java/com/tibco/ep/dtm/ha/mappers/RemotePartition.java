/*
 * Serializable value pairing a partition name with the array of node names for it.
 */
package com.tibco.ep.dtm.ha.mappers;

import java.io.Serializable;

/**
 *  Snapshot of remote partition Information
 *
 */
class RemotePartition implements Serializable
{

    RemotePartition(String name, String[] nodes)
    {
        m_name = name;
        m_nodes = nodes;
    }

    String m_name;
    String[] m_nodes;

    public static final long serialVersionUID = 1L;
}
