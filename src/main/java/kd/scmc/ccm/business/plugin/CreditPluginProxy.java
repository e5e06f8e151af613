/*
 * Wraps the credit plugin chosen for one scheme and bill entity and runs the credit-control steps
 * through it. Each step falls back to CreditServiceFacade unless the plugin registered its own
 * service. The constructor picks the plugin, initialises it, then lets it register services into a
 * RegisterServiceArgs kept for later calls. Callers then use buildJournals, loadArchives, check
 * and update, passing the journal groups and archives from earlier steps into later ones. The
 * plugin's hooks fire around journal building and after archive loading. loadBills works only when
 * the plugin implements IRecalculatePlugin.
 */
package kd.scmc.ccm.business.plugin;

import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.ArchiveLoader;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.check.CreditChecker;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalBuilder;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.plugin.event.AfterBuildJournalArgs;
import kd.scmc.ccm.business.plugin.event.AfterLoadArchiveArgs;
import kd.scmc.ccm.business.plugin.event.BeforeBuildJournalArgs;
import kd.scmc.ccm.business.plugin.event.RegisterServiceArgs;
import kd.scmc.ccm.business.recalculate.IRecalculatePlugin;
import kd.scmc.ccm.business.recalculate.RecalculateStrategy;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;

public class CreditPluginProxy {
    private static final Log logger = LogFactory.getLog(CreditPluginProxy.class);
    private static final String lineSeparator = System.lineSeparator();
    private CreditScheme scheme;
    private CreditContext context;
    private CreditServiceFacade facade;
    private ICreditPlugin plugin;
    private RegisterServiceArgs registerServiceArgs;

    public CreditPluginProxy(CreditScheme scheme, CreditContext context,
            CreditServiceFacade facade) {
        this.scheme = scheme;
        this.context = context;
        this.facade = facade;

        // The plugin must exist before registerService runs, since that method calls into it.
        // After the constructor, registerServiceArgs is never null, which every step method relies
        // on.
        this.plugin = this.createPluginInstance(scheme, context);

        this.registerService();
    }

    private ICreditPlugin createPluginInstance(CreditScheme scheme, CreditContext context) {

        // The INIT action selects a recalculate plugin from the scheme's recalculate strategy for
        // this entity. Any other action, or a null one, selects the bill strategy's credit plugin.
        boolean isInit = "INIT".equals(context.getCreditAction());
        StringBuilder logStrBuilder = new StringBuilder("createPluginInstance begin:")
                .append(LocalDateTime.now()).append(",isInit:").append(isInit);
        if (isInit) {
            // 重算初始化走插件
            RecalculateStrategy recalculateStrategy =
                    scheme.getRecalculateStrategy(context.getEntityKey());
            String pluginType = recalculateStrategy.getPluginType();
            String pluginName = recalculateStrategy.getPluginName();

            IRecalculatePlugin recalculatePlugin =
                    PluginFactory.getRecalculatePlugin(pluginType, pluginName);
            // It is returned as ICreditPlugin, so the same hook calls reach it. Exceptions in this
            // branch propagate unwrapped, unlike those in the bill-strategy branch.
            recalculatePlugin.init(scheme, context);

            logStrBuilder.append(",recalPlugin:").append(pluginName);
            logStrBuilder.append(",schemeid:").append(scheme.getId());
            logger.info(logStrBuilder.toString());

            return recalculatePlugin;
        }
        BillStrategy billSetting = scheme.getBillStrategy(context.getEntityKey());
        String pluginType = billSetting.getPluginType();
        String pluginName = billSetting.getPluginName();

        ICreditPlugin plugin = null;
        try {
            plugin = PluginFactory.getCreditPlugin(pluginType, pluginName);
            plugin.init(scheme, context);
        } catch (RuntimeException e) {
            throw new KDBizException(ResManager.loadKDString(
                    "“信用控制管理”的单据策略（名称：%1$s ；编码：%2$s) 的插件“%3$s”无法识别，请联系管理员处理。",
                    "CreditPluginProxy_0", "scmc-ccm-business",
                    new Object[] {
                            billSetting.getName() != null ? billSetting.getName().toString() : "",
                            billSetting.getNumber(), pluginName }));
        }
        logStrBuilder.append(",checkPlugin:").append(pluginName);
        logStrBuilder.append(",schemeid:").append(scheme.getId());
        logger.info(logStrBuilder.toString());

        return plugin;
    }

    private void registerService() {
        registerServiceArgs = new RegisterServiceArgs(scheme, context);

        plugin.registerService(registerServiceArgs);
    }

    /**
     * 根据单据构建流水组
     */
    public List<JournalGroup> buildJournals(List<DynamicObject> bills) {

        BeforeBuildJournalArgs beforeBuildJournalArgs =
                new BeforeBuildJournalArgs(this.scheme, this.context);
        // This hook runs before the builder is chosen, so it is given the scheme and context but
        // no bills.
        plugin.beforeBuildJournal(beforeBuildJournalArgs);

        JournalBuilder journalBuilder = registerServiceArgs.getJournalBuilder();
        List<JournalGroup> journalGroups = null;
        StringBuilder logStrBuilder =
                new StringBuilder("buildJournals begin:").append(LocalDateTime.now())
                        .append(",beforeplugin");
        // With no registered builder, the facade builds the groups and every journal is appended
        // to the log. A plugin builder's result is logged by size only, with 0 for null.
        if (journalBuilder == null) {
            journalGroups = facade.buildJournals(this.scheme, this.context, bills);
            if (journalGroups == null) {
                logStrBuilder.append(" jouGrp is null.");
            } else {
                logStrBuilder.append(" jouGrp.size:").append(journalGroups.size())
                        .append(",loop begin:");
                for (JournalGroup journalGroup : journalGroups) {
                    if (journalGroup == null) {
                        continue;
                    }
                    for (Journal journal : journalGroup.getJournals()) {
                        logStrBuilder.append(journal);
                    }
                }
            }

            logger.info(logStrBuilder.toString());
        } else {
            journalGroups = journalBuilder.buildJournals(bills);
            logger.info(logStrBuilder.append(" jouGrp.size:")
                    .append(journalGroups != null ? journalGroups.size() : 0).toString());
        }

        AfterBuildJournalArgs afterBuildJournalArgs =
                new AfterBuildJournalArgs(this.scheme, this.context);
        // The after-hook receives both the groups and the source bills. The method returns its
        // local journalGroups reference, not a value read back from the args.
        afterBuildJournalArgs.setJournalGroups(journalGroups);
        afterBuildJournalArgs.setBills(bills);
        this.plugin.afterBuildJournal(afterBuildJournalArgs);

        StringBuilder logAfterStrBuilder =
                new StringBuilder("buildJournals,afterplugin:").append(lineSeparator);
        // A null list is logged rather than iterated, and null groups inside it are skipped, as in
        // the first log pass.
        if (journalGroups != null) {
            logAfterStrBuilder.append("jouGrp.size:").append(journalGroups.size());
            for (JournalGroup journalGroup : journalGroups) {
                if (journalGroup == null) {
                    continue;
                }
                for (Journal journal : journalGroup.getJournals()) {
                    logAfterStrBuilder.append(journal);
                }
            }
        } else {
            logAfterStrBuilder.append("jouGrp is null!");
        }

        logger.info(logAfterStrBuilder.toString());
        return journalGroups;
    }

    /**
     * 根据维度加载档案集合
     */
    public ArchiveCollection loadArchives(List<DimensionValue> dimensionValues) {

        // A plugin-registered ArchiveLoader takes precedence over the facade, and either result
        // goes to afterLoadArchive before being returned.
        ArchiveLoader archiveLoader = registerServiceArgs.getArchiveLoader();
        ArchiveCollection archives = new ArchiveCollection(this.scheme);
        if (archiveLoader == null) {
            archives = facade.loadArchives(this.scheme, dimensionValues);
        } else {
            archives = archiveLoader.loadArchives(this.scheme, dimensionValues);
        }

        AfterLoadArchiveArgs afterLoadArchiveArgs =
                new AfterLoadArchiveArgs(this.scheme, this.context);
        afterLoadArchiveArgs.setArchives(archives);
        this.plugin.afterLoadArchive(afterLoadArchiveArgs);

        return archives;
    }

    /**
     * 执行校验
     */
    public List<CheckResult> check(List<JournalGroup> journalGroups,
            ArchiveCollection archives) {
        // With a registered checker, each group is checked on its own in list order, giving one
        // result per group; an empty list yields an empty result.
        CreditChecker checker = registerServiceArgs.getChecker();
        if (checker == null) {
            return facade.check(this.scheme, journalGroups, archives);
        }
        List<CheckResult> results = new LinkedList<>();
        for (JournalGroup journalGroup : journalGroups) {
            CheckResult checkResult = checker.check(journalGroup, archives);
            results.add(checkResult);
        }
        return results;
    }

    /**
     * 更新余额
     */
    public List<CheckResult> update(List<JournalGroup> journalGroups,
            ArchiveCollection archives, boolean isReverse) {

        // Balance updates always go through the facade with no plugin override. isReverse is
        // passed unchanged to each group's update, and the results follow the groups' order.
        List<CheckResult> results = new LinkedList<>();
        for (JournalGroup journalGroup : journalGroups) {
            CheckResult checkResult =
                    facade.updateBalance(journalGroup, archives, isReverse);
            results.add(checkResult);
        }
        return results;
    }

    /**
     * 重算加载单据
     */
    public List<DynamicObject> loadBills() {
        // The cast succeeds only when the plugin implements IRecalculatePlugin, as the INIT branch
        // guarantees; any other plugin makes it throw ClassCastException.
        IRecalculatePlugin recalPlugin = (IRecalculatePlugin) plugin;
        return recalPlugin.loadBills();
    }

    /**
     * 获取单据实体必填字段列表
     */
    public List<String> getRequireFields(String entityKey) {

        // This delegates to the active plugin, so the field list depends on which plugin the
        // constructor chose.
        return this.plugin.getRequiredFields(entityKey);
    }
}
