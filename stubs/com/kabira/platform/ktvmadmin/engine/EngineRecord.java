// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.ktvmadmin.engine;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

/**
 * The administration record of an engine of the node.
 */
@Managed
@Key(name = "ByName", fields = "name", unique = true)
public class EngineRecord {
    /** The engine name. */
    public final String name;
    /** The type of fragment the engine runs. */
    public String fragmentType;
    /** URI of the event flow fragment, set once the engine has started. */
    public String eventFlowFragmentURI;

    /**
     * Creates the record.
     * @param name the engine name
     */
    public EngineRecord(@KeyField(fieldName = "name") String name) {
        this.name = name;
    }
}
