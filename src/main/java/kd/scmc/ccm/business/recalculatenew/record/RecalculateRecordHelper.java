/*
 * Converts journal groups into rows of ccm_recalculatedetail and converts those rows back into new
 * journal rows. Both directions copy the same JOURNAL_FIELDS list, so a field added there is
 * carried each way. The forward direction adds the record id recrecordid, and the backward
 * direction creates fresh journal objects and overwrites scheme with the given scheme's id.
 */
package kd.scmc.ccm.business.recalculatenew.record;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 重算明细（ccm_recalculatedetail）与流水（ccm_journal）之间的转换
 */
public class RecalculateRecordHelper {

    private static final String DETAIL_ENTITY = "ccm_recalculatedetail";

    /**
     * 明细中保存的流水字段，与 ccm_journal 同名
     */
    private static final String[] JOURNAL_FIELDS = {"scheme", "action", "billid", "billno", "entryid", "mainbillid",
        "entitykey", "mainentitykey", "op", "direction", "quotatype", "amount", "originalamount", "dimensionvalue",
        "archive", "traceid", "createtime"};

    private RecalculateRecordHelper() {
    }

    /**
     * 将流水组转换为重算明细行；未记到档案上的流水不保存（与保存流水一致）
     */
    public static List<DynamicObject> transferJournalGroupToRecalDetails(List<JournalGroup> journalGroups, long recRecordID) {
        List<DynamicObject> details = new ArrayList<>();
        MainEntityType detailType = EntityMetadataCache.getDataEntityType(DETAIL_ENTITY);
        for (JournalGroup journalGroup : journalGroups) {
            if (journalGroup == null) {
                continue;
            }
            for (Journal journal : journalGroup.getJournals()) {
                // Null groups and null journals are skipped as well as journals whose archive id
                // is 0.
                if (journal == null || journal.getArchiveId() == 0) {
                    continue;
                }
                // The journal is turned into its row form first so that copyFields can read its
                // fields by name.
                DynamicObject journalRow = journal.toDynamicObject();
                DynamicObject detail = new DynamicObject(detailType);
                detail.set("recrecordid", recRecordID);
                copyFields(journalRow, detail);
                details.add(detail);
            }
        }
        return details;
    }

    /**
     * 还原流水所需的明细字段
     */
    public static String getDetailsSelector(CreditScheme scheme) {
        // Lists id and recrecordid before the journal fields, so loaded details hold everything
        // detailDOsToJournalDOs copies.
        return "id,recrecordid," + String.join(",", JOURNAL_FIELDS);
    }

    /**
     * 将重算明细还原为新的流水行
     */
    public static DynamicObject[] detailDOsToJournalDOs(CreditScheme scheme, DynamicObject[] recDetailInfoDOs) {
        // A null input gives null, and an empty array gives an empty array.
        if (recDetailInfoDOs == null) {
            return null;
        }
        MainEntityType journalType = EntityMetadataCache.getDataEntityType(Journal.ENTITY_KEY);
        DynamicObject[] journals = new DynamicObject[recDetailInfoDOs.length];
        for (int i = 0; i < recDetailInfoDOs.length; i++) {
            // The new rows carry no id from the detail, because id is not in JOURNAL_FIELDS.
            DynamicObject journal = new DynamicObject(journalType);
            copyFields(recDetailInfoDOs[i], journal);
            // Set after copying, so the scheme value stored in the detail is replaced by the
            // target scheme's id.
            journal.set("scheme", scheme.getId());
            journals[i] = journal;
        }
        return journals;
    }

    private static void copyFields(DynamicObject source, DynamicObject target) {
        for (String field : JOURNAL_FIELDS) {
            target.set(field, source.get(field));
        }
    }
}
