/*
 * Keeps a credit-control log record, reached through CreditContext.get().getLogInfo(), and writes
 * it to the ccm_log_new log store on pool threads, each write in its own new transaction.
 * Construction reserves an id and schedules the insert of the row. Callers then add themed entries
 * and a result through collectCcmLogInfo, and writeCreditLogInfo later stores the rendered entries
 * and the result on the same row, while writeExpCreditLog overwrites the detail texts instead.
 * Every background write first checks the iswritelog parameter and stops when it is explicitly
 * false, and write failures are only logged, never passed back to the caller.
 */
package kd.scmc.ccm.business.log;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.common.helper.SysParamHelper;

public class CcmLogInfo implements Serializable {

    private static final Log logger = LogFactory.getLog(CcmLogInfo.class);

    /*** 记录的事因标记  **/
    private Long id;// 主键
    private String source; // 来源
    /**
     * Filled only inside the insert task, from the loglevel parameter or INFO, so it stays null
     * until that task runs.
     */
    private String level;// 日志等级
    private Date datetime;
    private Long user;
    private String traceid;// requestID
    private String detail;
    private String detail_tag; // 详情
    /**
     * Insertion-ordered entries from collectCcmLogInfo that writeCreditLogInfo renders with
     * toString as the detail tag, e.g. {a=1, b=2} for keys a then b; stays null in records built
     * by the detail-only constructor.
     */
    private Map<String, Object> logCollection;// 这部分数据属临时变量

    /*** 影响到的对象单据标记 **/
    private Long billid; // 业务单据id
    private List<Long> billentryid; // 单据分录列表
    private List<Long> billseq;//分录标记

    /*** 措施，业务标记 **/
    private String billtype;// 单据类型或业务类型编码
    private String billnos;// 单据编码
    private String opkey;// 业务操作类型标记
    /**
     * Set through collectCcmLogInfo(String); a null or empty value is written as the localized
     * "execution complete" text.
     */
    private String result;// 方法执行结果

    private final static String DELETESQL = "DELETE FROM T_CCM_LOG WHERE  FBILLID=?";
    private final static String UPDATESQL = "UPDATE T_CCM_LOG  SET FDETAIL=?, FDETAIL_TAG=?  WHERE  FID=?";
    private final static String INSERTSQL = "INSERT INTO T_CCM_LOG (FID,FLEVEL,FSOURCE,FBILLTYPE,FOPKEY,FTRACEID,FUSERID,FDATETIME,FDETAIL,FDETAIL_TAG,FBILLNOS_TAG,FBILLNOS,FCOSTTIME) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private final static String WRITESQL = "UPDATE T_CCM_LOG SET FDETAIL_TAG=?,FRESULT=?  WHERE  FID=?";

    public static final String CREDITSCHEME = "creditscheme";
    public static final String CREDITJOURNAL = "creditjournal";
    public static final String ARCHIVE_BEFORE = "archive_before";
    public static final String ARCHIVE_AFTER = "archive_after";
    public static final String NOGETCREDITLOCK = "nogetcreditlock";


    /**
     * The id is reserved and the map created before the insert is scheduled, because the insert
     * task reads this.id and collected entries need a map to go into.
     */
    private CcmLogInfo(String billtype, String opkey, Set<String> billNoList, String source) {
        this.billtype = billtype;
        this.opkey = opkey;
        long[] pkId = DBServiceHelper.genLongIds(CcmLogWriter.ENTITY_KEY, 1);
        this.id = pkId[0];
        this.logCollection = new LinkedHashMap<>(16);
        createCreditLogInfo(billtype, opkey, billNoList, source);
    }

    /**
     * Used only by writeExpCreditLog when the context has no record yet, so exception details
     * still get a row with empty bill type, operation and source. The insert itself carries the
     * details, so no separate update has to find the row.
     */
    private CcmLogInfo(String detail, String detail_tag) {
        long[] pkId = DBServiceHelper.genLongIds(CcmLogWriter.ENTITY_KEY, 1);
        this.id = pkId[0];
        this.detail = detail;
        this.detail_tag = detail_tag;
        createCreditLogInfo("", "", new HashSet<>(16), "");
    }

    /**
     * @param billNoList 相关单据编码列表
     */
    public static CcmLogInfo doCreate(String creditbill, String creditop, Set<String> billNoList, String source) {
        // The row insert is already scheduled when this returns; putting the record into
        // CreditContext is up to the caller.
        return new CcmLogInfo(creditbill, creditop, billNoList, source);

    }

    /**
     * 异步插入日志记录
     */
    private void createCreditLogInfo(String billtype, String opkey, Set<String> billNoList, String source) {
        // Both detail texts are defaulted only when no detail was given, so the detail-only
        // constructor keeps its arguments.
        if (this.detail == null) {
            this.detail_tag = ResManager.loadKDString("**信用控制详情**", "CcmLogInfo_0", "scmc-ccm-business");
            this.detail = ResManager.loadKDString("**信用控制详情**", "CcmLogInfo_0", "scmc-ccm-business");
        }
        // The task runs later on a pool thread, so it reads this.id, this.detail and
        // this.detail_tag when it runs, not when it is scheduled.
        ThreadPools.executeOnce("create ccmLogInfo", () -> {
            try (TXHandle h = TX.requiresNew("ccmLogInfoList")) {
                // 判断开关
                Boolean iswritelog = (Boolean) SysParamHelper.getCCMSysParam("iswritelog");
                // Only an explicit false turns logging off; a null parameter value lets the insert
                // go ahead.
                if (Boolean.FALSE.equals(iswritelog)) {
                    return;
                }
                String loglevel = (String) SysParamHelper.getCCMSysParam("loglevel");
                this.level = StringUtils.isNotEmpty(loglevel) ? loglevel : "INFO";
                try {
                    // The slot order must match buildINSERTLog in CcmLogWriter, which reads all
                    // thirteen slots by fixed index.
                    Object[] obj = new Object[13];
                    obj[0] = this.id;
                    obj[1] = this.level;
                    obj[2] = source;  //来源
                    obj[3] = billtype;
                    obj[4] = opkey;
                    obj[5] = RequestContext.get().getTraceId();
                    obj[6] = UserServiceHelper.getCurrentUserId();
                    // buildINSERTLog takes both dates from its own clock reading and does not read
                    // this slot.
                    obj[7] = TimeServiceHelper.now();
                    obj[8] = this.detail;
                    obj[9] = this.detail_tag;
                    // FBILLNOS_TAG 标记是否存在关联单据
                    if (billNoList != null && billNoList.size() > 0) {
                        obj[10] = SerializationUtils.toJsonString(billNoList);
                        obj[11] = ResManager.loadKDString("存在", "CcmLogInfo_1", "scmc-ccm-business");
                    } else {
                        obj[10] = "";
                        obj[11] = ResManager.loadKDString("不存在", "CcmLogInfo_2", "scmc-ccm-business");
                    }
                    // Cost time is stored as 0.
                    obj[12] = 0;
                    CcmLogWriter.builder(obj, "INSERT").writeLog();

                    logger.info("信控日志保存结束……");
                } catch (Exception ex) {
                    logger.error("信控日志保存异常：{}", String.valueOf(ex.getMessage()).concat(Arrays.toString(ex.getStackTrace())));
                    h.markRollback();
                } finally {
                    h.commit();
                }
            }
        });
    }

    /**
     * Overwrites only the row's detail and detail tag with the given texts; the record's own
     * detail fields stay unchanged, so a later writeCreditLogInfo still works from
     * this.detail_tag.
     */
    public void updateCcmLogInfo(String detailparameter, String detail_tagparameter) {
        ThreadPools.executeOnce("update ccmLogInfo", () -> {
            try (TXHandle h = TX.requiresNew("ccmLogInfoList")) {
                try {
                    // 判断开关
                    Boolean iswritelog = (Boolean) SysParamHelper.getCCMSysParam("iswritelog");
                    if (Boolean.FALSE.equals(iswritelog)) {
                        // This return is inside the inner try, so the finally block still commits
                        // the transaction.
                        return;
                    }
                    Object[] obj = new Object[3];
                    obj[0] = detailparameter;
                    obj[1] = detail_tagparameter;
                    obj[2] = this.id;
                    CcmLogWriter.builder(obj, "UPDATE").writeLog();
                    logger.info("信控日志保存结束……");
                } catch (Exception ex) {
                    logger.error("信控日志保存异常：{}", String.valueOf(ex.getMessage()).concat(Arrays.toString(ex.getStackTrace())));
                    h.markRollback();
                } finally {
                    h.commit();
                }
            }
        });
    }

    /**
     * Does nothing when there is no credit context or no record in it; otherwise schedules the
     * final write of the collected entries and the result.
     */
    public static void writeCreditLog() {
        CreditContext creditContext = CreditContext.get();
        if (creditContext == null) {
            return;
        }
        CcmLogInfo logInfo = creditContext.getLogInfo();
        if (logInfo == null) {
            return;
        }
        logInfo.writeCreditLogInfo();
    }


    /***
     *  更新日志详情和详情标记
     */
    public static void writeExpCreditLog(String detailparameter, String detail_tagparameter) {
        CreditContext creditContext = CreditContext.get();
        if (creditContext==null) {
            return;
        }
        // A missing record gets a fresh row whose insert carries the details, so this call never
        // depends on an earlier insert.
        CcmLogInfo logInfo = creditContext.getLogInfo();
        if (logInfo == null) {
            // The new record is not stored in the context, so later collect calls still find no
            // record.
            new CcmLogInfo(detailparameter, detail_tagparameter);
            return;
        } else {
            Map<String, Object> logCollection = logInfo.getLogCollection();
            if (logCollection != null) {
                // Once the map is empty, a later writeCreditLogInfo no longer rebuilds the detail
                // tag from entries; the record keeps this same map object, so later collect calls
                // add to it again.
                logCollection.clear();     //清空执行结果的日志对象
                logCollection = null;
            }
        }
        logInfo.updateCcmLogInfo(detailparameter, detail_tagparameter);
    }


    /**
     * A repeated theme replaces the earlier value, and a missing context, record or collection
     * makes the call do nothing.
     */
    public static void collectCcmLogInfo(String theme, Object parameter) {
        CreditContext creditContext = CreditContext.get();
        if (creditContext==null) {
            return;
        }
        CcmLogInfo logInfo = creditContext.getLogInfo();
        if (logInfo == null) {
            return;
        }
        if (logInfo.getLogCollection() != null) {
            logInfo.getLogCollection().put(theme, parameter);
        }
    }

    /**
     * A later call replaces the stored result, and without a context or record the call does
     * nothing.
     */
    public static void collectCcmLogInfo(String result) {
        CreditContext creditContext = CreditContext.get();
        if (creditContext==null) {
            return;
        }
        CcmLogInfo logInfo = creditContext.getLogInfo();
        if (logInfo == null) {
            return;
        }
        logInfo.setResult(result);
    }


    /**
     * 更新日志详情标记和执行结果
     * 0详情信息；
     * 1执行结果；
     */
    public void writeCreditLogInfo() {
        // Reads loglevel anew instead of using this.level, so the level in force when the task
        // runs decides what is written.
        ThreadPools.executeOnce("update ccmLogInfo", () -> {
            try {
                try (TXHandle h = TX.requiresNew("ccmLogInfoList")) {
                    // 判断开关
                    Boolean iswritelog = (Boolean) SysParamHelper.getCCMSysParam("iswritelog");
                    if (Boolean.FALSE.equals(iswritelog)) {
                        return;
                    }
                    String loglevel = (String) SysParamHelper.getCCMSysParam("loglevel");

                    try {
                        // Only a non-empty collection replaces the detail tag; e.g. entries x=1
                        // then y=2 give {x=1, y=2}.
                        if (this.logCollection != null && this.logCollection.size() > 0) {
                            this.detail_tag = this.logCollection.toString();
                        }
                        //0详情信息；1执行结果；
                        Object[] obj = new Object[3];
                        // The detail tag is kept only at DEBUG or ERROR; at any other level, the
                        // INFO default included, the row's tag is set to an empty string.
                        if ("DEBUG".equals(loglevel) || "ERROR".equals(loglevel)) {
                            obj[0] = this.detail_tag;
                        } else {
                            obj[0] = "";
                        }
                        if (this.result == null || "".equals(result)) {
                            obj[1] = ResManager.loadKDString("执行完成", "CcmLogInfo_3", "scmc-ccm-business");
                        } else {
                            obj[1] = this.result;
                        }
                        obj[2] = this.id;
                        CcmLogWriter.builder(obj, "WRITE").writeLog();
                        logger.info("信控日志保存结束……");
                    } catch (Exception ex) {
                        logger.error("信控日志保存异常：{}", String.valueOf(ex.getMessage()).concat(Arrays.toString(ex.getStackTrace())));
                        h.markRollback();
                    }
                }
            } catch (Exception exp) {
                logger.error("信控日志保存异常：{}", String.valueOf(exp.getMessage()).concat(Arrays.toString(exp.getStackTrace())));
            }
        });
    }


    public Long getId() {
        return id;
    }

    public Date getDatetime() {
        return datetime;
    }

    public Long getUser() {
        return user;
    }

    public String getTraceid() {
        return traceid;
    }

    public String getDetail() {
        return detail;
    }

    public String getDetail_tag() {
        return detail_tag;
    }

    public Long getBillid() {
        return billid;
    }

    public String getBilltype() {
        return billtype;
    }

    public String getBillnos() {
        return billnos;
    }

    public String getOpkey() {
        return opkey;
    }


    /**
     * The scheduled tasks read this.id when they run, so a new id redirects any write that has not
     * started yet.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public void setUser(Long user) {
        this.user = user;
    }

    public void setTraceid(String traceid) {
        this.traceid = traceid;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setDetail_tag(String detail_tag) {
        this.detail_tag = detail_tag;
    }

    public void setBillid(Long billid) {
        this.billid = billid;
    }

    public List<Long> getBillentryid() {
        return this.billentryid;
    }

    public void setBillentryid(List<Long> billentryid) {
        this.billentryid = billentryid;
    }

    public List<Long> getBillseq() {
        return billseq;
    }

    public void setBillseq(List<Long> billseq) {
        this.billseq = billseq;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    public void setBillnos(String billnos) {
        this.billnos = billnos;
    }

    public void setOpkey(String opkey) {
        this.opkey = opkey;
    }

    /**
     * Returns the live map, so changing it changes what writeCreditLogInfo renders.
     */
    public Map<String, Object> getLogCollection() {
        return logCollection;
    }

    public void setLogCollection(Map<String, Object> logCollection) {
        this.logCollection = logCollection;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // Leaves out the level, the detail tag and the collected entries.
        return "{" + "id=" + id + ", source=" + source + ", datetime=" + datetime + ", user=" + user + ", traceid='" + traceid + '\'' + ", logdetail='" + detail + '\'' + ", billid=" + billid + ", billentryid=" + billentryid + ", billseq=" + billseq + ", billtype='" + billtype + '\'' + ", billnos='" + billnos + '\'' + ", opkey='" + opkey + '\'' + ", result='" + result + '\'' + '}';
    }
}
