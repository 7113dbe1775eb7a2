package com.tibco.ep.dtm.ha;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a named map owned by a managed object: the owner and the map name select the map,
 * and the key is unique within it. The value is kept as text.
 */
@Managed
@KeyList(keys = {
        @Key(name = "ByMap", fields = {"owner", "mapName"}, unique = false),
        @Key(name = "ByKey", fields = {"owner", "mapName", "key"}, unique = true)
})
class ManagedMap {

    private final Object owner;
    private final String mapName;
    private final String key;
    private String value;

    ManagedMap(@KeyField(fieldName = "owner") Object owner, @KeyField(fieldName = "mapName") String mapName,
            @KeyField(fieldName = "key") String key) {
        this.owner = owner;
        this.mapName = mapName;
        this.key = key;
    }

    /**
     * Get all entries of the named map of the owner, in creation order.
     */
    static List<ManagedMap> getAll(Object owner, String mapName) {
        KeyManager<ManagedMap> keyManager = new KeyManager<ManagedMap>();
        KeyQuery<ManagedMap> keyQuery = keyManager.createKeyQuery(ManagedMap.class, "ByMap");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("owner", owner);
        keyFieldValueList.add("mapName", mapName);
        keyQuery.defineQuery(keyFieldValueList);
        List<ManagedMap> entries = new ArrayList<ManagedMap>();
        for (ManagedMap entry : keyQuery.getResults(LockMode.READLOCK)) {
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Get or create the entry for key in the named map of the owner, and set its value.
     */
    static ManagedMap getOrCreate(Object owner, String mapName, String key, String value) {
        KeyManager<ManagedMap> keyManager = new KeyManager<ManagedMap>();
        KeyQuery<ManagedMap> keyQuery = keyManager.createKeyQuery(ManagedMap.class, "ByKey");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("owner", owner);
        keyFieldValueList.add("mapName", mapName);
        keyFieldValueList.add("key", key);
        keyQuery.defineQuery(keyFieldValueList);
        ManagedMap entry = keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        entry.value = value;
        return entry;
    }

    /**
     * The entries of the named map of the owner as "key=value" pairs, e.g. "[B=SYNCHRONOUS]".
     */
    static String getAllAsString(Object owner, String mapName) {
        List<String> pairs = new ArrayList<String>();
        for (ManagedMap entry : getAll(owner, mapName)) {
            pairs.add(entry.key + "=" + entry.value);
        }
        return pairs.toString();
    }

    String getKey() {
        return key;
    }

    String getValue() {
        return value;
    }
}
