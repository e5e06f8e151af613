/*
 * Contract for turning a batch of bills into journal groups.
 */
package kd.scmc.ccm.business.journal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 流水构造器：由单据构造流水分组（一张单据+一个维度值为一组）
 */
public interface JournalBuilder {

	List<JournalGroup> buildJournals(List<DynamicObject> bills);
}
