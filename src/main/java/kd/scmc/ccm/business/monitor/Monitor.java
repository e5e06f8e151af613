/*
 * Holds a process-wide debug switch and hands out per-scheme debug detail objects. debugMode is a
 * static volatile flag, so a change made through setDebugMode is seen by all threads and governs
 * every DebugDetail. getDebugInfo always returns the one shared DebugInfo, while getDebugDetail
 * creates a new DebugDetail on every call, keyed by the scheme id.
 */
package kd.scmc.ccm.business.monitor;

import java.util.List;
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
 * 调试模式下不删除、不保存流水和档案，方案的调试消息写入日志；交给监视器的组织、流水、档案和校验结果不保留。
 * 取得的记录对象从不为null。
 */
public class Monitor {

    private static final Log logger = LogFactory.getLog(Monitor.class);

    /**
     * Volatile so that threads running credit services see a switch made elsewhere without
     * locking.
     */
    private static volatile boolean debugMode = false;

    private static final DebugInfo DEBUG_INFO = new DebugInfo();

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean isDebugMode) {
        debugMode = isDebugMode;
    }

    public static DebugInfo getDebugInfo() {
        return DEBUG_INFO;
    }

    public static DebugDetail getDebugDetail(CreditScheme scheme) {
        // A null scheme gets id 0, so a detail object is always returned.
        return new DebugDetail(scheme != null ? scheme.getId() : 0L);
    }

    /**
     * 一次信控请求的调试信息
     */
    public static class DebugInfo {

        /**
         * Private so that DEBUG_INFO stays the only instance.
         */
        private DebugInfo() {
        }

        public void addOrgId(long orgId) {
        }

        public void setOrgIds(Set<Long> orgIds) {
        }
    }

    /**
     * 一个信控方案的调试明细
     */
    public static class DebugDetail {
        private final long schemeId;

        private DebugDetail(long schemeId) {
            this.schemeId = schemeId;
        }

        public void setJournalGroups(List<JournalGroup> journalGroups) {
        }

        public void addCheckResult(CheckResult checkResult) {
        }

        public void setArchiveCollection(ArchiveCollection archiveCollection) {
        }

        /**
         * Logs only while debugMode is on, prefixing the scheme id and the source's simple name,
         * e.g. "ccm debug, scheme 42, Checker: msg"; a null source leaves the name empty.
         */
        public void info(Class<?> source, String message) {
            if (debugMode) {
                logger.info("ccm debug, scheme " + schemeId + ", " + (source != null ? source.getSimpleName() : "")
                    + ": " + message);
            }
        }
    }
}
