package kd.scmc.ccm.business.core;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.scmc.ccm.common.util.MetadataUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class Field {
	private String key;
	
	/**
	 * 字段属性
	 */
	private String refProp; 
	/**
	 * 字段所属分录
	 */
	private String entryKey;
	
	private String fullName;

	public Field() {
		super();
	}

	/**
	 * The key is split on dots into at most three parts, and more parts throw KDBizException. The
	 * first part becomes key, and entryKey is set when metadata places that part in an entry. The
	 * later parts make up refProp: "a.b" gives key a and refProp b, while "a.b.c" gives refProp
	 * b.c.
	 */
	public Field(String fieldKey,MainEntityType dataEntityType) {
		fullName=fieldKey;
		String[] split = fieldKey.split("[.]");
		if(split.length>3){
			throw new KDBizException("Field setting error:field="+fieldKey);
		}
		for(int i=0;i<split.length;i++){
			if(i==0) {
				String entryKey = MetadataUtils.getEntryKey(dataEntityType, split[i]);
				if(entryKey!=null) {
					this.entryKey=entryKey;
				}
				key=split[i];
			}else if(i==1){
				if(key==null) {
					key=split[i];
				}else {
					refProp=split[i];
				}	
			}else {
				refProp=refProp+"."+split[i];
			}
			
		}	

	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}


	public String getEntryKey() {
		return entryKey;
	}

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}

	public String getRefProp() {
		return refProp;
	}

	public void setRefProp(String refProp) {
		this.refProp = refProp;
	}

	public String getFullName() {
		return fullName;
	}

	/**
	 * With no known entry and an entry row as source, the value is read from the parent header
	 * row. Otherwise it is read from source itself, with refProp appended after a dot.
	 */
	public Object getValue(DynamicObject source){
		if(entryKey==null) {
			if(source.getDataEntityType() instanceof EntryType) {
				DynamicObject parent = (DynamicObject)source.getParent();
				if(refProp==null) {
					return parent.get(key);
				}else {
					return parent.get(key+"."+refProp);
				}
			}	
		}
		
		if(refProp==null) {
			return source.get(key);
		}else {
			return source.get(key+"."+refProp);
		}

	}
}
