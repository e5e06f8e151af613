/*
 * Maps dimension values to archives with the usual HashMap behaviour. Lookups rely on
 * DimensionValue's equals and hashCode, and Dimension compares equal by id alone.
 */
package kd.scmc.ccm.business.archives;

import java.util.HashMap;

import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 信用档案集合：维度值 -> 信用档案，并记录所属的信控方案
 */
public class ArchiveCollection extends HashMap<DimensionValue, CreditArchive> {

    private static final long serialVersionUID = 6135740416209371342L;

    /**
     * Set only by the constructors and has no setter, so a collection stays tied to one scheme.
     */
    private CreditScheme scheme;

    public ArchiveCollection(CreditScheme scheme) {
        super();
        this.scheme = scheme;
    }

    public ArchiveCollection(CreditScheme scheme, int initialCapacity) {
        super(initialCapacity);
        this.scheme = scheme;
    }

    public CreditScheme getScheme() {
        return this.scheme;
    }
}
