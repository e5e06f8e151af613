// Stand-in for the host platform's class kd.bos.servicehelper.botp.BFTrackerServiceHelper, written from this project's callers.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据关联（BOTP）上查：由已保存单据的关联分录行建树。关联分录行的 &lt;link&gt;_stableid、_sbillid、_sid
 * 指向源单分录行（表 id 经 EntityMetadataCache.loadTableDefine 得到源单实体），逐级向上追溯。
 */
public class BFTrackerServiceHelper {

	/** 给定单据每个分录行一个节点，节点的 sNodes 是该行的源行（源行再有自己的源行）。 */
	public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, Long[] billIds, OperateOption option) {
		List<BFRowLinkUpNode> nodes = new ArrayList<>();
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		if (type == null) {
			return nodes;
		}
		Map<String, DynamicObject> bills = new HashMap<>();
		for (Long billId : billIds) {
			DynamicObject bill = bill(entityNumber, billId, bills);
			if (bill == null) {
				continue;
			}
			for (EntityType entity : type.getAllEntities().values()) {
				// 单据头下的分录（关联分录的上级是分录）
				if (entity.getParent() == type) {
					for (DynamicObject row : bill.getDynamicObjectCollection(entity.getName())) {
						nodes.add(node(tableId(entity), billId, row, bills, new HashSet<BFRowId>()));
					}
				}
			}
		}
		return nodes;
	}

	private static BFRowLinkUpNode node(Long tableId, Long billId, DynamicObject row, Map<String, DynamicObject> bills,
			Set<BFRowId> path) {
		BFRowId rowId = new BFRowId(tableId, billId, row.getLong("id"));
		BFRowLinkUpNode node = new BFRowLinkUpNode(rowId);
		// 关联成环时到此为止
		if (!path.add(rowId)) {
			return node;
		}
		for (DynamicProperty property : row.getDynamicObjectType().getProperties().values()) {
			if (!(property instanceof EntryProp) || !(((EntryProp) property).getItemType() instanceof LinkEntryType)) {
				continue;
			}
			LinkEntryType link = (LinkEntryType) ((EntryProp) property).getItemType();
			for (DynamicObject linkRow : row.getDynamicObjectCollection(link.getName())) {
				long sTableId = linkRow.getLong(link.getSTableIdProp().getName());
				long sBillId = linkRow.getLong(link.getSBillIdProp().getName());
				long sId = linkRow.getLong(link.getSIdProp().getName());
				BFRowId sRowId = new BFRowId(sTableId, sBillId, sId);
				TableDefine table = EntityMetadataCache.loadTableDefine(sTableId);
				DynamicObject sRow = table == null ? null : entryRow(bill(table.getEntityNumber(), sBillId, bills), sId);
				node.getSNodes().put(sRowId, sRow == null ? new BFRowLinkUpNode(sRowId)
						: node(sTableId, sBillId, sRow, bills, path));
			}
		}
		path.remove(rowId);
		return node;
	}

	private static DynamicObject bill(String entityNumber, Long billId, Map<String, DynamicObject> bills) {
		String key = entityNumber + "#" + billId;
		if (!bills.containsKey(key)) {
			bills.put(key, BusinessDataServiceHelper.loadSingleFromCache(billId, entityNumber));
		}
		return bills.get(key);
	}

	/** 单据里 id 为 entryId 的分录行（任一分录），没有时返回 null。 */
	private static DynamicObject entryRow(DynamicObject bill, long entryId) {
		if (bill == null) {
			return null;
		}
		for (DynamicProperty property : bill.getDynamicObjectType().getProperties().values()) {
			if (property instanceof EntryProp) {
				for (DynamicObject row : bill.getDynamicObjectCollection(property.getName())) {
					if (row.getLong("id") == entryId) {
						return row;
					}
				}
			}
		}
		return null;
	}

	/** 分录的表 id；分录没有时用单据头的。 */
	private static Long tableId(EntityType entry) {
		return entry.getTableId() != null ? entry.getTableId() : entry.getParent().getTableId();
	}
}
