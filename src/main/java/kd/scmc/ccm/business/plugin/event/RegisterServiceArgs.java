/*
 * Event argument through which a handler can supply its own journal builder, archive loader and
 * checker for one scheme and context. Scheme and context are fixed by the constructor. The three
 * service fields start null and stay null unless a handler sets them, so each getter returns
 * whatever was last set, including null.
 */
package kd.scmc.ccm.business.plugin.event;

import kd.scmc.ccm.business.archives.ArchiveLoader;
import kd.scmc.ccm.business.check.CreditChecker;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.journal.JournalBuilder;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 注册服务事件参数：插件可注册自定义的流水构建器、档案加载器和校验器，未注册（null）时使用默认服务
 */
public class RegisterServiceArgs {

    private CreditScheme scheme;

    private CreditContext context;

    private JournalBuilder journalBuilder;

    private ArchiveLoader archiveLoader;

    private CreditChecker checker;

    public RegisterServiceArgs(CreditScheme scheme, CreditContext context) {
        this.scheme = scheme;
        this.context = context;
    }

    public CreditScheme getScheme() {
        return scheme;
    }

    public CreditContext getContext() {
        return context;
    }

    public JournalBuilder getJournalBuilder() {
        return journalBuilder;
    }

    public void setJournalBuilder(JournalBuilder journalBuilder) {
        this.journalBuilder = journalBuilder;
    }

    public ArchiveLoader getArchiveLoader() {
        return archiveLoader;
    }

    public void setArchiveLoader(ArchiveLoader archiveLoader) {
        this.archiveLoader = archiveLoader;
    }

    public CreditChecker getChecker() {
        return checker;
    }

    public void setChecker(CreditChecker checker) {
        this.checker = checker;
    }
}
