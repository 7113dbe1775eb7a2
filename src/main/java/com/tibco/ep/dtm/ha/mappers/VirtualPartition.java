/*
 * Wraps a partition name string; toString returns that name unchanged.
 */
package com.tibco.ep.dtm.ha.mappers;

class VirtualPartition
{
     String m_name;
     VirtualPartition(String name)
    {
        m_name = name;
    }
     @Override
    public String toString()
    {
        return m_name;
    }

}
