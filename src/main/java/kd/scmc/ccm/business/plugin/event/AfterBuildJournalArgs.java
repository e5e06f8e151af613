/*
 * Carries the scheme and credit context into the after-build-journal event, together with the
 * built journal groups and their bills. Scheme and context are fixed at construction, while
 * journal groups and bills start null and are filled through the setters. A handler may edit those
 * lists in place or replace them.
 */
package kd.scmc.ccm.business.plugin.event;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 构建流水后事件参数，插件可直接修改流水组
 */
public class AfterBuildJournalArgs {

    private CreditScheme scheme;

    private CreditContext context;

    private List<JournalGroup> journalGroups;

    private List<DynamicObject> bills;

    public AfterBuildJournalArgs(CreditScheme scheme, CreditContext context) {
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
     * Null until setJournalGroups has been called.
     */
    public List<JournalGroup> getJournalGroups() {
        return journalGroups;
    }

    public void setJournalGroups(List<JournalGroup> journalGroups) {
        this.journalGroups = journalGroups;
    }

    /**
     * Null until setBills has been called.
     */
    public List<DynamicObject> getBills() {
        return bills;
    }

    public void setBills(List<DynamicObject> bills) {
        this.bills = bills;
    }
}
