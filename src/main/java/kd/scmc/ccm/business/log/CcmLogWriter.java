/*
 * Turns the positional value arrays that CcmLogInfo builds into ccm_log_new entity objects and
 * saves them through LogORM. The op type picks the layout: INSERT creates a full row, WRITE sets
 * the detail tag and result, and UPDATE sets the detail and detail tag, the last two addressing
 * the row by the id in the array's last slot. A result of zero rows or an unknown op type is only
 * logged as an error, and nothing is thrown to the caller.
 */
package kd.scmc.ccm.business.log;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.ccm.common.util.CommonUtils;

public class CcmLogWriter {
    private static final Log logger = LogFactory.getLog(CcmLogWriter.class);

    /**
     * Used both for the log metadata here and for id generation in CcmLogInfo.
     */
    public static final String ENTITY_KEY = "ccm_log_new";
    public static final String ID = "id";
    public static final String USERNAME = "username";
    public static final String USERID = "userid";
    public static final String OPNAME = "opname";
    public static final String OPDESC = "opdesc";
    public static final String OPDATE = "opdate";
    public static final String SOURCE = "source";
    public static final String LEVEL = "level";
    public static final String COSTTIME = "costtime";
    public static final String TRACEID = "traceid";
    public static final String DATETIME = "datetime";
    public static final String BILLTYPE = "billtype";
    public static final String OPKEY = "opkey";
    public static final String BILLNOS = "billnos";
    public static final String BILLNOS_TAG = "billnos_tag";
    public static final String RESULT = "result";
    public static final String DETAIL = "detail";
    public static final String DETAIL_TAG = "detail_tag";

    /**
     * Positional values whose meaning depends on opType; the array is kept exactly as passed in.
     */
    private Object[] obj;
    private String opType;

    private CcmLogWriter(Object[] obj, String opType) {
        this.obj = obj;
        this.opType = opType;
    }

    /**
     * The array's layout must match the chosen op type, because each build method reads its slots
     * by fixed index.
     */
    public static CcmLogWriter builder(Object[] obj, String opType) {
        return new CcmLogWriter(obj, opType);
    }


    public void writeLog() {
        // A new LogORM is created for each write.
        LogORM logORM = LogORM.create();
        // Op types are matched by exact, case-sensitive string comparison.
        if (opType.equals("INSERT")) {
            List<DynamicObject> objects = buildINSERTLog(obj);
            long[] insert = logORM.insert(objects);
            if (insert.length > 0) {
                return;
            } else {
                logger.error("INSERT-logORM.insert return Len = 0;");
            }
        } else if (opType.equals("WRITE")) {
            List<DynamicObject> objects = buildWRITELog(obj);
            int count = logORM.update(objects);
            if (count > 0) {
                return;
            } else {
                logger.error("WRITE-logORM.update return Len = 0;");
            }
        } else if (opType.equals("UPDATE")) {
            List<DynamicObject> objects = buildUPDATELog(obj);
            int count = logORM.update(objects);
            if (count > 0) {
                return;
            } else {
                logger.error("UPDATE-logORM.update return Len = 0;");
            }
        } else {
            // The whole array is serialized to JSON for the error message.
            logger.error("error opType:" + opType + ";obj:" + JSON.toJSONString(obj));
        }
    }


    /**
     * Returns at most len leading characters; e.g. a 1,200-character message with len 1000 keeps
     * its first 1,000, and a value that CommonUtils.isNull treats as null becomes an empty string.
     */
    private String getShortMsg(String largeMsg, int len) {
        if (CommonUtils.isNull(largeMsg)) {
            return "";
        }
        return largeMsg.length() > len ? largeMsg.substring(0, len) : largeMsg;
    }


    /**
     * Layout is detail tag, result, id; only these three fields are set on the object handed to
     * the update.
     */
    private List<DynamicObject> buildWRITELog(Object[] obj) {
        List<DynamicObject> dynamicObjects = new ArrayList<>(1);
        MainEntityType logMeta = MetadataServiceHelper.getDataEntityType(ENTITY_KEY);
        DynamicObject dynamicObject = new DynamicObject(logMeta);
        dynamicObject.set(DETAIL_TAG, obj[0]);
        dynamicObject.set(RESULT, obj[1]);
        dynamicObject.set(ID, obj[2]);
        dynamicObjects.add(dynamicObject);
        return dynamicObjects;
    }


    /**
     * Layout is detail, detail tag, id; unlike the insert, the detail is not cut to 1,000
     * characters here.
     */
    private List<DynamicObject> buildUPDATELog(Object[] obj) {
        List<DynamicObject> dynamicObjects = new ArrayList<>(1);
        MainEntityType logMeta = MetadataServiceHelper.getDataEntityType(ENTITY_KEY);
        DynamicObject dynamicObject = new DynamicObject(logMeta);
        dynamicObject.set(DETAIL, obj[0]);
        dynamicObject.set(DETAIL_TAG, obj[1]);
        dynamicObject.set(ID, obj[2]);
        dynamicObjects.add(dynamicObject);
        return dynamicObjects;
    }


    /**
     * Reads the thirteen-slot layout from CcmLogInfo, skipping slot 7, because the operation date
     * and the datetime both come from one clock reading taken here.
     */
    private List<DynamicObject> buildINSERTLog(Object[] obj) {
        List<DynamicObject> dynamicObjects = new ArrayList<>(1);
        MainEntityType logMeta = MetadataServiceHelper.getDataEntityType(ENTITY_KEY);
        Date now = TimeServiceHelper.now();
        DynamicObject dynamicObject = new DynamicObject(logMeta);
        // The current user's number is loaded once to fill the username field.
        DynamicObject userInfo = UserServiceHelper.getCurrentUser("number");
        dynamicObject.set(ID, obj[0]);
        dynamicObject.set(LEVEL, obj[1]);
        dynamicObject.set(SOURCE, obj[2]);  //来源
        dynamicObject.set(BILLTYPE, obj[3]);
        dynamicObject.set(OPKEY, obj[4]);
        dynamicObject.set(TRACEID, obj[5]);
        dynamicObject.set(USERID, obj[6]);
        dynamicObject.set(OPDATE, now);
        // Slots 8 and 10 are turned into strings with toString, so both must be non-null;
        // CcmLogInfo fills them with a detail text and with JSON or an empty string.
        dynamicObject.set(DETAIL, getShortMsg(obj[8].toString(), 1000));
        dynamicObject.set(DETAIL_TAG, obj[9]);
        dynamicObject.set(BILLNOS, getShortMsg(obj[10].toString(), 1000));
        dynamicObject.set(BILLNOS_TAG, obj[11]);
        dynamicObject.set(COSTTIME, obj[12]);
        dynamicObject.set(USERNAME, userInfo.getString("number"));
        // The operation key also fills the operation name and description.
        dynamicObject.set(OPNAME, obj[4]);
        dynamicObject.set(OPDESC, obj[4]);
        dynamicObject.set(DATETIME, now);
        dynamicObjects.add(dynamicObject);
        return dynamicObjects;
    }

}
