// Stand-in for the host platform's class kd.bos.entity.EntityMetadataCache, written from this project's callers.
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.exception.KDBizException;

/**
 * 实体元数据：读取类路径上的 metadata/&lt;key&gt;.json（fastjson 解析），每个实体只读一次。
 *
 * <pre>
 * Metadata file format
 *
 * One JSON file per entity: metadata/&lt;key&gt;.json on the classpath. Product (ccm_*) entities live in
 * src/main/resources/metadata/, platform/other-application entities (bos_org, bos_user,
 * bd_currency, bd_customer, sm_salorder, ...) in stubs/resources/metadata/.
 *
 * {
 *   "key": "ccm_archive",            // entity key, equals the file name
 *   "kind": "bill",                  // "bill" -> BillEntityType, "base" (default) -> MainEntityType
 *   "table": "T_CCM_ARCHIVE",        // optional DB table; column of field f = "F" + f.toUpperCase()
 *   "tableId": 1000,                 // optional numeric table id of the header (BOTP link rows)
 *   "pk": "text",                    // optional: "text" = String primary key; default: long id
 *   "fields": {                      // header fields: name -> type
 *     "billno": "text",
 *     "quota": "decimal",
 *     "scheme": "ref:ccm_creditscheme",
 *     "masterid": "master:bd_customer"
 *   },
 *   "entries": {                     // entries (one level; an entry may carry a link entry)
 *     "billentry": {
 *       "tableId": 1001,             // optional numeric table id (what link rows store in &lt;link&gt;_stableid)
 *       "fields": { "qty": "decimal", "material": "ref:bd_material" },
 *       "link": "billentry_lk"       // optional LinkEntryType child of this entry; it has the long fields
 *                                    // billentry_lk_sid, billentry_lk_sbillid, billentry_lk_stableid
 *     }
 *   }
 * }
 *
 * Field types:
 * - text, int, decimal (BigDecimal), date (java.util.Date), boolean
 * - long: a plain long field (property class BigIntProp)
 * - ref:&lt;entityKey&gt;: a base-data reference. Its value on a loaded DynamicObject is the referenced
 *   DynamicObject (resolved from the store; x.id, x.name dotted paths work). set(field, ...) accepts a
 *   DynamicObject or a bare id; a bare id is resolved on read. In flat query rows (QueryServiceHelper)
 *   the selector x gives the id, x.name the referenced field.
 * - master:&lt;entityKey&gt;: like ref: but the property class is MasterBasedataProp (the masterid
 *   of base data). When a row is saved with an empty masterid, it is set to the row's own id.
 *
 * Every entity and every entry row has an implicit id (long, or String when "pk": "text").
 * Entry rows have an implicit seq (int). New rows (id 0 / null) get ids on save.
 * </pre>
 *
 * (The JSON files themselves carry no comments.) An unknown key gives null.
 */
public class EntityMetadataCache {

	private static final String DIR = "metadata";

	/** key → 元数据；读不到的 key 存 null。 */
	private static final Map<String, MainEntityType> TYPES = new HashMap<>();
	private static final Map<Long, String> TABLE_IDS = new HashMap<>();
	private static final Map<String, String> TABLES = new HashMap<>();
	private static boolean allLoaded;

	/** 实体元数据，没有该实体时返回 null。 */
	public static synchronized MainEntityType getDataEntityType(String entityKey) {
		if (entityKey == null) {
			return null;
		}
		if (TYPES.containsKey(entityKey)) {
			return TYPES.get(entityKey);
		}
		JSONObject json = readJson(DIR + "/" + entityKey + ".json");
		MainEntityType type = json == null ? null : build(entityKey, json);
		TYPES.put(entityKey, type);
		return type;
	}

	/** 物理表 id（单据头或分录的 tableId）所属的实体；未知时返回 null。 */
	public static synchronized TableDefine loadTableDefine(Long tableId) {
		if (tableId == null) {
			return null;
		}
		if (!TABLE_IDS.containsKey(tableId)) {
			loadAll();
		}
		String entityKey = TABLE_IDS.get(tableId);
		return entityKey == null ? null : new TableDefine(entityKey);
	}

	/** 物理表名（元数据 table，不分大小写）所属的实体；未知时返回 null。供 DB.executeBatch 使用。 */
	public static synchronized MainEntityType getDataEntityTypeByTable(String table) {
		String upper = table.toUpperCase();
		if (!TABLES.containsKey(upper)) {
			loadAll();
		}
		return getDataEntityType(TABLES.get(upper));
	}

	private static MainEntityType build(String key, JSONObject json) {
		String declared = json.getString("key");
		if (declared != null && !declared.equals(key)) {
			throw new KDBizException("metadata/" + key + ".json declares key " + declared);
		}
		MainEntityType type = "bill".equals(json.getString("kind")) ? new BillEntityType(key) : new MainEntityType(key);
		if ("text".equals(json.getString("pk"))) {
			type.addProperty(new DynamicProperty("id", "text"));
		} else {
			type.addProperty(new BigIntProp("id"));
		}
		type.setTableId(json.getLong("tableId"));
		String table = json.getString("table");
		if (table != null) {
			TABLES.put(table.toUpperCase(), key);
		}
		if (type.getTableId() != null) {
			TABLE_IDS.put(type.getTableId(), key);
		}
		addFields(type, json.getJSONObject("fields"), key);
		JSONObject entries = json.getJSONObject("entries");
		if (entries != null) {
			for (String entryKey : entries.keySet()) {
				JSONObject entryJson = entries.getJSONObject(entryKey);
				EntryType entry = new EntryType(entryKey);
				entry.setParent(type);
				entry.addProperty(new BigIntProp("id"));
				entry.addProperty(new DynamicProperty("seq", "int"));
				entry.setTableId(entryJson.getLong("tableId"));
				if (entry.getTableId() != null) {
					TABLE_IDS.put(entry.getTableId(), key);
				}
				addFields(entry, entryJson.getJSONObject("fields"), key);
				type.addProperty(new EntryProp(entry));
				type.addEntity(entry);
				String linkKey = entryJson.getString("link");
				if (linkKey != null) {
					LinkEntryType link = new LinkEntryType(linkKey);
					link.setParent(entry);
					link.addProperty(new BigIntProp("id"));
					link.addProperty(new DynamicProperty("seq", "int"));
					link.addProperty(link.getSIdProp());
					link.addProperty(link.getSBillIdProp());
					link.addProperty(link.getSTableIdProp());
					entry.addProperty(new EntryProp(link));
					type.addEntity(link);
				}
			}
		}
		return type;
	}

	private static void addFields(EntityType type, JSONObject fields, String key) {
		if (fields == null) {
			return;
		}
		for (String name : fields.keySet()) {
			String fieldType = fields.getString(name);
			DynamicProperty property;
			if (fieldType.startsWith("ref:")) {
				property = new BasedataProp(name, fieldType.substring(4));
			} else if (fieldType.startsWith("master:")) {
				property = new MasterBasedataProp(name, fieldType.substring(7));
			} else if ("long".equals(fieldType)) {
				property = new BigIntProp(name);
			} else if ("text".equals(fieldType) || "int".equals(fieldType) || "decimal".equals(fieldType)
					|| "date".equals(fieldType) || "boolean".equals(fieldType)) {
				property = new DynamicProperty(name, fieldType);
			} else {
				throw new KDBizException("metadata/" + key + ".json: unknown type " + fieldType + " of field " + name);
			}
			type.addProperty(property);
		}
	}

	/** 读入类路径上全部元数据文件（按 tableId、表名反查实体时用）。 */
	private static void loadAll() {
		if (allLoaded) {
			return;
		}
		allLoaded = true;
		try {
			Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources(DIR);
			while (dirs.hasMoreElements()) {
				URL url = dirs.nextElement();
				if ("file".equals(url.getProtocol())) {
					String[] names = new File(url.toURI()).list();
					for (String name : names == null ? new String[0] : names) {
						loadByFileName(name);
					}
				} else if ("jar".equals(url.getProtocol())) {
					URLConnection connection = url.openConnection();
					JarFile jar = ((JarURLConnection) connection).getJarFile();
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						if (name.startsWith(DIR + "/") && name.indexOf('/', DIR.length() + 1) < 0) {
							loadByFileName(name.substring(DIR.length() + 1));
						}
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void loadByFileName(String fileName) {
		if (fileName.endsWith(".json")) {
			getDataEntityType(fileName.substring(0, fileName.length() - 5));
		}
	}

	private static JSONObject readJson(String path) {
		try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
			return in == null ? null : JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
