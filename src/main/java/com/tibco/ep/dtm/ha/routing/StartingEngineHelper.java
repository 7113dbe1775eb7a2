/*
 * Tracks which eventflow engines are still starting by keeping one StartingEngine record per
 * engine while its startup runs. A single helper keyed "System::administration" is created by
 * createSingleton and looked up by getSingleton. asyncCreateStartingEngineSprite creates the
 * marker only when the engine's EngineRecord has the "ep-eventflow-fragment" type, then polls once
 * a second and deletes the marker once that record has a non-empty eventflow fragment URI or is
 * gone. isEngineStarting reports whether markers exist, and the whitebox methods write or remove
 * EngineRecord entries directly.
 */
package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.Shutdown;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.ktvmadmin.engine.EngineRecord;

@Managed
@Key(name="ByName", fields="name", unique=true)
public class StartingEngineHelper {

    private final String name;

    public static StartingEngineHelper createSingleton() {
        return getOrCreate("System::administration");
    }

    /**
     * Takes no lock and returns null when createSingleton has not yet created the record.
     */
    public static StartingEngineHelper getSingleton() {
        return get("System::administration", LockMode.NOLOCK);
    }

    static StartingEngineHelper getOrCreate(String name) {
        KeyManager<StartingEngineHelper> km = new KeyManager<StartingEngineHelper>();
        KeyQuery<StartingEngineHelper> kq = km.createKeyQuery(StartingEngineHelper.class, "ByName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("name", name);
        kq.defineQuery(fvl);
        return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    static StartingEngineHelper get(String name, LockMode lockMode) {
        KeyManager<StartingEngineHelper> km = new KeyManager<StartingEngineHelper>();
        KeyQuery<StartingEngineHelper> kq = km.createKeyQuery(StartingEngineHelper.class, "ByName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("name", name);
        kq.defineQuery(fvl);

        return kq.getSingleResult(lockMode);
    }

    /**
     * True while a StartingEngine exists for any engine, found by counting all instances of the
     * type rather than by a key query.
     */
    static boolean isEngineStarting() {
        return ManagedObject.cardinality(StartingEngine.class) > 0;
    }

    /**
     * The key is unique, so the count is 0 or 1, and 1 means this engine is still marked as
     * starting.
     */
    static boolean isEngineStarting(String engineName) {
        KeyManager<StartingEngine> km = new KeyManager<StartingEngine>();
        KeyQuery<StartingEngine> kq = km.createKeyQuery(StartingEngine.class, "ByEngineName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("engineName", engineName);
        kq.defineQuery(fvl);

        return kq.cardinality() > 0;
    }

    private StartingEngineHelper(@KeyField(fieldName="name") String name) {
        this.name = name;
    }

    /**
     * Creates or overwrites the EngineRecord with the two fields that createStartingEngineSprite
     * and isEngineStartupComplete read.
     */
    void setWhiteboxState(String engineName, String fragmentType, String eventflowFragmentURI) {
        createEngineState(engineName, fragmentType, eventflowFragmentURI);
    }

    void clearWhiteboxState(String engineName) {
        deleteEngineState(engineName);
    }

    String getName() {
        return name;
    }

    @Asynchronous(isolationLevel = Transaction.IsolationLevel.READ_COMMITTED_SNAPSHOT)
    public void asyncCreateStartingEngineSprite(String engineName) {
        // A null result means the engine is unknown or is not an eventflow fragment, so no polling
        // starts.
        StartingEngine startingEngine = createStartingEngineSprite(engineName);
        if(startingEngine != null) {
            asyncPollEngineStartupComplete(engineName);
        }
    }

    /**
     * Returns null unless the EngineRecord exists with the eventflow fragment type; the marker is
     * registered for deletion at shutdown in case polling has not removed it by then.
     */
    StartingEngine createStartingEngineSprite(String engineName) {
        StartingEngine startingEngine = null;

        EngineRecord engineRecord = getEngineRecord(engineName);
        if(engineRecord != null && engineRecord.fragmentType.equals("ep-eventflow-fragment")) {
            startingEngine = StartingEngine.getOrCreate(engineName);
            Shutdown.deleteOnExit(startingEngine);
        }

        return startingEngine;
    }

    public void deleteStartingEngineSprite(String engineName) {
        // A missing marker is ignored, so a second delete for the same engine does nothing.
        StartingEngine startingEngine = StartingEngine.get(engineName, LockMode.WRITELOCK);
        if(startingEngine != null) {
            ManagedObject.delete(startingEngine);
        }
    }

    /**
     * If startup is complete the marker is deleted; otherwise the method sleeps one second and
     * calls itself again, so polling goes on until the URI appears or the EngineRecord is removed.
     */
    @Asynchronous(isolationLevel = Transaction.IsolationLevel.READ_COMMITTED_SNAPSHOT)
    private void asyncPollEngineStartupComplete(String engineName) {
        if(isEngineStartupComplete(engineName)) {
            deleteStartingEngineSprite(engineName);
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {}

            asyncPollEngineStartupComplete(engineName);
        }
    }

    /**
     * Complete when the EngineRecord is missing, or when its URI is non-null and non-empty; for
     * example, a URI of "" keeps polling going, while a deleted record ends it.
     */
    private boolean isEngineStartupComplete(String engineName) {
        boolean complete = true;
        EngineRecord engineRecord = getEngineRecord(engineName);
        if(engineRecord != null) {
            String eventFlowFragmentURI = engineRecord.eventFlowFragmentURI;
            complete = eventFlowFragmentURI != null && eventFlowFragmentURI.length() > 0;
        }
        return complete;
    }
    
    EngineRecord getEngineRecord(String engineName) {
        KeyManager<EngineRecord> km = new KeyManager<EngineRecord>();
        KeyQuery<EngineRecord> kq = km.createKeyQuery(EngineRecord.class, "ByName");

        KeyFieldValueList fields = new KeyFieldValueList();
        fields.add("name", engineName);
        kq.defineQuery(fields);

        return kq.getSingleResult(LockMode.READLOCK);
    }

    private void createEngineState(String engineName, String fragmentType, String eventFlowFragmentURI) {

        KeyManager<EngineRecord> km = new KeyManager<EngineRecord>();
        KeyQuery<EngineRecord> kq = km.createKeyQuery(EngineRecord.class, "ByName");

        KeyFieldValueList fields = new KeyFieldValueList();
        fields.add("name", engineName);
        kq.defineQuery(fields);

        // Creates the record when it is absent, passing no extra fields, and then sets both fields
        // while holding the write lock.
        EngineRecord engineRecord = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        engineRecord.fragmentType = fragmentType;
        engineRecord.eventFlowFragmentURI = eventFlowFragmentURI;
    }

    private void deleteEngineState(String engineName) {

        KeyManager<EngineRecord> km = new KeyManager<EngineRecord>();
        KeyQuery<EngineRecord> kq = km.createKeyQuery(EngineRecord.class, "ByName");

        KeyFieldValueList fields = new KeyFieldValueList();
        fields.add("name", engineName);
        kq.defineQuery(fields);

        EngineRecord engineRecord = kq.getSingleResult(LockMode.READLOCK);
        if(engineRecord != null) {
            ManagedObject.delete(engineRecord);
        }
    }
}
