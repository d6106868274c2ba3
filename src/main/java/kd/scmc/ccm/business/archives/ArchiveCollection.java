/*
 * Wraps a private copy of a credit archive list and exposes it only as a read-only view and a
 * count.
 */
package kd.scmc.ccm.business.archives;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 信用档案集合
 */
public class ArchiveCollection {

    private final List<CreditArchive> archives;

    public ArchiveCollection(List<CreditArchive> archives) {
        // Copying keeps later changes to the caller's list out of this collection; a null list
        // throws NullPointerException.
        this.archives = new ArrayList<>(archives);
    }

    /** 全部信用档案 */
    public Collection<CreditArchive> values() {
        return Collections.unmodifiableList(archives);
    }

    /** 信用档案个数 */
    public int size() {
        return archives.size();
    }
}
