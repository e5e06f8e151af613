package kd.scmc.ccm.business.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 信控调试监视器
 * <p>
 * 调试模式下记录信控过程中的组织、流水、档案和校验结果（按线程记录），并且不删除、不保存流水和档案；
 * 非调试模式下返回不做任何事的记录对象，从不返回null。
 */
public class Monitor {

    private static final Log logger = LogFactory.getLog(Monitor.class);

    private static volatile boolean debugMode = false;

    private static final ThreadLocal<DebugInfo> DEBUG_INFO = new ThreadLocal<>();

    private static final DebugInfo NOOP_INFO = new DebugInfo(false);

    private static final DebugDetail NOOP_DETAIL = new DebugDetail(0L, false);

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * 打开或关闭调试模式，同时清除当前线程已记录的调试信息
     */
    public static void setDebugMode(boolean isDebugMode) {
        debugMode = isDebugMode;
        DEBUG_INFO.remove();
    }

    public static DebugInfo getDebugInfo() {
        if (!debugMode) {
            return NOOP_INFO;
        }
        DebugInfo info = DEBUG_INFO.get();
        if (info == null) {
            info = new DebugInfo(true);
            DEBUG_INFO.set(info);
        }
        return info;
    }

    public static DebugDetail getDebugDetail(CreditScheme scheme) {
        if (!debugMode) {
            return NOOP_DETAIL;
        }
        return getDebugInfo().getDetail(scheme != null ? scheme.getId() : 0L);
    }

    /**
     * 一次信控请求的调试信息
     */
    public static class DebugInfo {
        private final boolean recording;
        private final Set<Long> orgIds = new LinkedHashSet<>();
        private final Map<Long, DebugDetail> details = new HashMap<>();

        private DebugInfo(boolean recording) {
            this.recording = recording;
        }

        public void addOrgId(long orgId) {
            if (recording) {
                orgIds.add(orgId);
            }
        }

        public void setOrgIds(Set<Long> orgIds) {
            if (recording && orgIds != null) {
                this.orgIds.clear();
                this.orgIds.addAll(orgIds);
            }
        }

        public Set<Long> getOrgIds() {
            return orgIds;
        }

        /**
         * 信控方案的调试明细，没有时创建
         */
        public DebugDetail getDetail(long schemeId) {
            if (!recording) {
                return NOOP_DETAIL;
            }
            DebugDetail detail = details.get(schemeId);
            if (detail == null) {
                detail = new DebugDetail(schemeId, true);
                details.put(schemeId, detail);
            }
            return detail;
        }
    }

    /**
     * 一个信控方案的调试明细
     */
    public static class DebugDetail {
        private final long schemeId;
        private final boolean recording;
        private List<JournalGroup> journalGroups;
        private ArchiveCollection archiveCollection;
        private final List<CheckResult> checkResults = new ArrayList<>();
        private final List<String> messages = new ArrayList<>();

        private DebugDetail(long schemeId, boolean recording) {
            this.schemeId = schemeId;
            this.recording = recording;
        }

        public void setJournalGroups(List<JournalGroup> journalGroups) {
            if (recording) {
                this.journalGroups = journalGroups;
            }
        }

        public void addCheckResult(CheckResult checkResult) {
            if (recording) {
                checkResults.add(checkResult);
            }
        }

        public void setArchiveCollection(ArchiveCollection archiveCollection) {
            if (recording) {
                this.archiveCollection = archiveCollection;
            }
        }

        public void info(Class<?> source, String message) {
            if (recording) {
                String text = (source != null ? source.getSimpleName() : "") + ": " + message;
                messages.add(text);
                logger.info("ccm debug, scheme " + schemeId + ", " + text);
            }
        }

        public List<JournalGroup> getJournalGroups() {
            return journalGroups;
        }

        public ArchiveCollection getArchiveCollection() {
            return archiveCollection;
        }

        public List<CheckResult> getCheckResults() {
            return checkResults;
        }

        public List<String> getMessages() {
            return messages;
        }
    }
}
