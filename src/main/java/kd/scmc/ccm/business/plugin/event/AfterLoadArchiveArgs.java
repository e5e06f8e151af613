/*
 * Event argument for after archives are loaded. Scheme and context are fixed by the constructor,
 * while the archive collection starts null and is filled through setArchives. A handler may change
 * the collection in place or replace it.
 */
package kd.scmc.ccm.business.plugin.event;

import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 加载档案后事件参数，插件可直接修改加载的档案
 */
public class AfterLoadArchiveArgs {

    private CreditScheme scheme;

    private CreditContext context;

    private ArchiveCollection archives;

    public AfterLoadArchiveArgs(CreditScheme scheme, CreditContext context) {
        this.scheme = scheme;
        this.context = context;
    }

    public CreditScheme getScheme() {
        return scheme;
    }

    public CreditContext getContext() {
        return context;
    }

    /**
     * Null until setArchives has been called.
     */
    public ArchiveCollection getArchives() {
        return archives;
    }

    public void setArchives(ArchiveCollection archives) {
        this.archives = archives;
    }
}
