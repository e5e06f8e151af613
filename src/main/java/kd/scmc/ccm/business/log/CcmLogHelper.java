/*
 * Builds a credit-control log record for one service call and fills it with text snapshots of
 * schemes, journals, archives, lock failures and results. startCreditLogForService must run first:
 * it creates the record and attaches it to the thread's CreditContext, and every later write finds
 * that record through getLogInfo. The write methods turn their inputs into strings, cut them to
 * MAX_TEXT_LENGTH and hand them to CcmLogInfo under a theme, and collect appends to a theme that
 * already has text. writeCreditLog ends a normal run. A failed run ends with
 * collectUpdateExpResult followed by collectExpLog.
 */
package kd.scmc.ccm.business.log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 信控日志辅助：在信控服务中创建日志记录，按主题收集过程信息，结束时写入结果或异常详情。
 * <p>
 * 日志记录挂在当前线程的CreditContext上；各方法不抛出异常（信控服务在事务中调用，日志失败不影响业务）。
 * 收集的内容在收集时即转为文本，之后对档案等对象的修改不影响已收集的内容。
 */
public class CcmLogHelper {

    /**
     * This logger receives only the helper's own failures, never the credit log text itself.
     */
    private static final Log logger = LogFactory.getLog(CcmLogHelper.class);

    /** 单条日志文本的最大长度 */
    private static final int MAX_TEXT_LENGTH = 1000;

    /**
     * 为本次信控服务创建日志记录（异步插入），并放入信控上下文
     */
    public static void startCreditLogForService(DynamicObject[] bills, String operateKey, String creditAction) {
        try {
            CreditContext context = CreditContext.get();
            // Without a context there is nowhere to keep the record, so nothing is created; an
            // empty bill array has no type to log.
            if (context == null || bills == null || bills.length == 0) {
                return;
            }
            // The bill type comes from the first bill only, so a mixed array is logged under that
            // one type.
            String billType = bills[0].getDataEntityType().getName();
            // getBillNos keeps first-seen order and drops duplicates, so bills numbered A, B, A
            // are logged as [A, B].
            CcmLogInfo logInfo = CcmLogInfo.doCreate(billType, operateKey, getBillNos(bills), creditAction);
            context.setLogInfo(logInfo);
        } catch (Exception e) {
            logger.error("ccm log: startCreditLogForService failed", e);
        }
    }

    public static void writeCreateSchemeLog(List<CreditScheme> schemes) {
        try {
            if (schemes == null) {
                return;
            }
            List<String> texts = new ArrayList<>(schemes.size());
            for (CreditScheme scheme : schemes) {
                if (scheme != null) {
                    // Each scheme becomes "id:name" and List.toString wraps the entries, e.g.
                    // [1:Default, 2:Export]; an empty list still logs "[]".
                    texts.add(scheme.getId() + ":" + scheme.getName());
                }
            }
            collect(CcmLogInfo.CREDITSCHEME, texts.toString());
        } catch (Exception e) {
            logger.error("ccm log: writeCreateSchemeLog failed", e);
        }
    }

    public static void writeCreateJournalLog(CreditScheme scheme, List<JournalGroup> journalGroups) {
        try {
            // A null scheme prints id 0, giving text such as "scheme 0:[...]".
            StringBuilder text = new StringBuilder("scheme ").append(scheme != null ? scheme.getId() : 0).append(":[");
            if (journalGroups != null) {
                for (JournalGroup group : journalGroups) {
                    if (group == null) {
                        continue;
                    }
                    // Each group prints as billNo{...}, with its journals joined by their own
                    // toString and no separator between them.
                    text.append(group.getBillNo()).append('{');
                    if (group.getJournals() != null) {
                        for (Journal journal : group.getJournals()) {
                            text.append(journal);
                        }
                    }
                    text.append('}');
                }
            }
            collect(CcmLogInfo.CREDITJOURNAL, text.append(']').toString());
        } catch (Exception e) {
            logger.error("ccm log: writeCreateJournalLog failed", e);
        }
    }

    public static void writeArchiveBeforeLog(CreditScheme scheme, ArchiveCollection archives) {
        try {
            // Paired with writeArchiveAfterLog so that the before and after themes can be compared
            // for the same scheme.
            collect(CcmLogInfo.ARCHIVE_BEFORE, archivesText(scheme, archives));
        } catch (Exception e) {
            logger.error("ccm log: writeArchiveBeforeLog failed", e);
        }
    }

    public static void writeArchiveAfterLog(CreditScheme scheme, ArchiveCollection archives) {
        try {
            collect(CcmLogInfo.ARCHIVE_AFTER, archivesText(scheme, archives));
        } catch (Exception e) {
            logger.error("ccm log: writeArchiveAfterLog failed", e);
        }
    }

    /**
     * 记录加锁失败的单据
     */
    public static void writeUnLockArchiveLog(List<CheckResult> unlockArchiveList) {
        try {
            if (unlockArchiveList == null || unlockArchiveList.isEmpty()) {
                return;
            }
            List<String> texts = new ArrayList<>(unlockArchiveList.size());
            for (CheckResult result : unlockArchiveList) {
                // Each failed lock becomes "billno:message", and the list prints in brackets.
                texts.add(result.getBillno() + ":" + result.getMessage());
            }
            collect(CcmLogInfo.NOGETCREDITLOCK, texts.toString());
        } catch (Exception e) {
            logger.error("ccm log: writeUnLockArchiveLog failed", e);
        }
    }

    /**
     * 记录执行结果，并写入收集的详情（异步更新日志记录）
     */
    public static void writeCreditLog(List<CheckResult> results) {
        try {
            // A null or empty result list is stored as an empty string, not "[]".
            String resultText = results == null || results.isEmpty() ? "" : SerializationUtils.toJsonString(results);
            // The result must be collected before writeCreditLog so that it is part of the update
            // sent to the record.
            CcmLogInfo.collectCcmLogInfo(shorten(resultText));
            CcmLogInfo.writeCreditLog();
        } catch (Exception e) {
            logger.error("ccm log: writeCreditLog failed", e);
        }
    }

    /**
     * 更新失败时把单据、操作、已有的校验结果记为详情标记；随后的 collectExpLog 连同异常堆栈一起写入
     */
    public static void collectUpdateExpResult(DynamicObject[] bills, String operateKey, List<CheckResult> results,
        String exceptionText) {
        try {
            CcmLogInfo logInfo = getLogInfo();
            // Without a log record in the context nothing is tagged, and collectExpLog then falls
            // back to the exception text as the tag.
            if (logInfo != null) {
                logInfo.setDetail_tag(shorten("opkey:" + operateKey + ", billnos:"
                    + (bills != null ? getBillNos(bills) : "[]") + ", results:"
                    + (results == null ? "[]" : SerializationUtils.toJsonString(results))));
            }
        } catch (Exception e) {
            logger.error("ccm log: collectUpdateExpResult failed", e);
        }
    }

    /**
     * 记录异常堆栈（详情），保留已记录的详情标记
     */
    public static void collectExpLog(Exception exception) {
        try {
            CcmLogInfo logInfo = getLogInfo();
            // The fallback tag is String.valueOf(exception), which is "null" for a null exception.
            String tag = logInfo != null && logInfo.getDetail_tag() != null ? logInfo.getDetail_tag()
                : String.valueOf(exception);
            // The stack text is first limited in stackText and then cut to exactly MAX_TEXT_LENGTH
            // here.
            CcmLogInfo.writeExpCreditLog(shorten(stackText(exception)), tag);
        } catch (Exception e) {
            logger.error("ccm log: collectExpLog failed", e);
        }
    }

    private static CcmLogInfo getLogInfo() {
        CreditContext context = CreditContext.get();
        // Returns null when no CreditContext is bound to the thread or the context holds no
        // record.
        return context != null ? context.getLogInfo() : null;
    }

    /**
     * 按主题收集，同一主题多次收集时追加
     */
    private static void collect(String theme, String text) {
        CcmLogInfo logInfo = getLogInfo();
        Object previous = null;
        if (logInfo != null) {
            Map<String, Object> logCollection = logInfo.getLogCollection();
            previous = logCollection != null ? logCollection.get(theme) : null;
        }
        // With "a" already stored under a theme, collecting "b" stores "a;b". The merged string is
        // cut again, so once the limit is reached the oldest text is kept and newer text is lost.
        // When there is no record, previous stays null and the text is stored unmerged.
        CcmLogInfo.collectCcmLogInfo(theme, shorten(previous == null ? text : previous + ";" + text));
    }

    private static String archivesText(CreditScheme scheme, ArchiveCollection archives) {
        // Produces "scheme <id>:[key=archive...]" with the entries concatenated without
        // separators; a null key prints as "null".
        StringBuilder text = new StringBuilder("scheme ").append(scheme != null ? scheme.getId() : 0).append(":[");
        if (archives != null) {
            for (Map.Entry<DimensionValue, CreditArchive> entry : archives.entrySet()) {
                text.append(entry.getKey() != null ? entry.getKey().getValue() : null).append('=')
                    .append(entry.getValue());
            }
        }
        return text.append(']').toString();
    }

    private static Set<String> getBillNos(DynamicObject[] bills) {
        // LinkedHashSet keeps the bill order and removes duplicates; bills without a billno
        // property, or with an empty number, are skipped.
        Set<String> billNos = new LinkedHashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            if (bill != null && bill.containsProperty("billno")) {
                String billNo = bill.getString("billno");
                if (billNo != null && !billNo.isEmpty()) {
                    billNos.add(billNo);
                }
            }
        }
        return billNos;
    }

    private static String stackText(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringBuilder text = new StringBuilder(throwable.toString());
        for (StackTraceElement element : throwable.getStackTrace()) {
            // Frames stop being added once the text reaches the limit, so the result can exceed it
            // by one frame until shorten trims it. A null throwable gives an empty string.
            if (text.length() >= MAX_TEXT_LENGTH) {
                break;
            }
            text.append(System.lineSeparator()).append("\tat ").append(element);
        }
        return text.toString();
    }

    private static String shorten(String text) {
        if (text == null) {
            return "";
        }
        // Null becomes an empty string; longer text keeps its first 1000 characters.
        return text.length() > MAX_TEXT_LENGTH ? text.substring(0, MAX_TEXT_LENGTH) : text;
    }
}
