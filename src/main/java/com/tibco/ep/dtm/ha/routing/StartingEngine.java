/*
 * Managed record that marks a named engine as still starting up; the unique ByEngineName key
 * allows at most one per engine name. getOrCreate finds or creates that record, and get only looks
 * it up with a lock chosen by the caller, returning null when no record matches.
 */
package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

@Managed
@Key(name="ByEngineName", fields="engineName", unique=true)
public class StartingEngine {

    private final String engineName;

    /**
     * A write lock is taken on the found or new record, so concurrent callers for the same engine
     * name end up sharing the one instance the unique key permits.
     */
    static StartingEngine getOrCreate(String engineName) {
        KeyManager<StartingEngine> km = new KeyManager<StartingEngine>();
        KeyQuery<StartingEngine> kq = km.createKeyQuery(StartingEngine.class, "ByEngineName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("engineName", engineName);
        kq.defineQuery(fvl);
        return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    static StartingEngine get(String engineName, LockMode lockMode) {
        KeyManager<StartingEngine> km = new KeyManager<StartingEngine>();
        KeyQuery<StartingEngine> kq = km.createKeyQuery(StartingEngine.class, "ByEngineName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("engineName", engineName);
        kq.defineQuery(fvl);

        return kq.getSingleResult(lockMode);
    }

    private StartingEngine(@KeyField(fieldName="engineName") String engineName) {
        this.engineName = engineName;
    }

    String getEngineName() {
        return engineName;
    }
}
