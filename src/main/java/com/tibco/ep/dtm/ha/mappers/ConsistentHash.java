/*
 * Keeps a sorted ring of int hash points, with each node contributing m_numberOfClones points. A
 * hash maps to the node owning the first point at or above it, wrapping around to the lowest
 * point.
 */
package com.tibco.ep.dtm.ha.mappers;

import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

/** 
 * A consistent hashing algorithm for the use of mapping values to a list of nodes. 
 */
class ConsistentHash<T>
{
    private final int m_numberOfClones;
    private final SortedMap<Integer, T> m_circle = new TreeMap<Integer, T>();

    public ConsistentHash(int numberOfClones)
    {
        this.m_numberOfClones = numberOfClones;
    }

    public void add(T node)
    {
        for (int i = 0; i < m_numberOfClones; i++)
        {
            // Point i is the hash of the node's string plus i, so remove finds the same points
            // only if toString stays the same.
            m_circle.put(MurmurHash3.hash(node.toString() + i), node);
        }
    }

    public void remove(T partition)
    {
        for (int i = 0; i < m_numberOfClones; i++)
        {
            m_circle.remove(MurmurHash3.hash(partition.toString() + i));
        }
    }

    public T get(int hash)
    {
        assert !m_circle.isEmpty();
        if (!m_circle.containsKey(hash))
        {
            SortedMap<Integer, T> tailMap = m_circle.tailMap(hash);
            // Example with points 10, 50 and 90: hash 60 maps to 90, and hash 95 finds an empty
            // tail and wraps to 10.
            hash = tailMap.isEmpty() ? m_circle.firstKey() : tailMap.firstKey();
        }
        return m_circle.get(hash);
    }

    /**
     * Holds one entry per ring point, so a node can appear up to m_numberOfClones times.
     */
    public Collection<T> values()
    {
        return m_circle.values();
    }
}
