/*
 * Stores node names as managed objects under a unique ByName key, so each name maps to at most one
 * ActiveNode. Lookup, creation and deletion all build the same key query on name, and getAll lists
 * the names of the whole extent in sorted order.
 */
package com.tibco.ep.dtm.ha.mappers;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

import java.util.ArrayList;
import java.util.Arrays;

@Key(
        name = "ByName",
        fields = { "name" },
        unique = true
)
@Managed
final class ActiveNode
{
    public final String name;

    public ActiveNode(final @KeyField(fieldName = "name") String name)
    {
        this.name = name;
    }

    // Returns the existing object for this name or creates one; the unique key keeps repeated
    // calls from making duplicates, and no lock is taken.
    public static ActiveNode getOrCreate(String name)
    {
        KeyManager<ActiveNode> keyManager = new KeyManager<ActiveNode>();
        KeyQuery<ActiveNode> keyQuery = keyManager.createKeyQuery(ActiveNode.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", name);

        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getOrCreateSingleResult(LockMode.NOLOCK, null);
    }

    // Queries without a lock; delete treats a null result from the same query as no such node.
    public static ActiveNode get(String name)
    {
        KeyManager<ActiveNode> keyManager = new KeyManager<ActiveNode>();
        KeyQuery<ActiveNode> keyQuery = keyManager.createKeyQuery(ActiveNode.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", name);

        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getSingleResult(LockMode.NOLOCK);
    }

    public static void delete(String name)
    {
        KeyManager<ActiveNode> keyManager = new KeyManager<ActiveNode>();
        KeyQuery<ActiveNode> keyQuery = keyManager.createKeyQuery(ActiveNode.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", name);

        keyQuery.defineQuery(keyFieldValueList);
        // The node is read-locked here, while the deletion itself goes through the @Asynchronous
        // asyncDelete rather than happening in this call.
        ActiveNode node = keyQuery.getSingleResult(LockMode.READLOCK);
        if (node != null)
        {
            node.asyncDelete();
        }
    }

    @Asynchronous
    private void asyncDelete()
    {
        ManagedObject.delete(this);
    }

    public static String[] getAll()
    {
        ArrayList<String> nodes = new ArrayList<String>();
        for (ActiveNode activeNode : ManagedObject.extent(ActiveNode.class))
        {
            nodes.add(activeNode.name);
        }
        String[] result = nodes.toArray(new String[0]);
        // Sorted by String natural order, so the result does not depend on extent iteration order;
        // an empty extent gives an empty array.
        Arrays.sort(result);
        return result;
    }
}
