/*
 * Wraps the list of add-on status entries as a single-field parameter list.
 */
package com.ibm.lf.cadk.sysinfo;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

@ParamList
public class AddonStatusInfo implements Serializable {

    public static final long serialVersionUID = 1L;
    @StructField(position = 1)
    List<AddonStatusEntry> entries;

    /**
     * A new instance holds one default entry rather than none, and getEntries returns this same
     * list.
     */
    public AddonStatusInfo() {
        this.entries = new LinkedList<AddonStatusEntry>();
        this.entries.add(new AddonStatusEntry());
    }

    public List<AddonStatusEntry> getEntries() {
        return this.entries;
    }
}
