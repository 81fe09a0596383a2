/*
 * Describes each group accounting CSV export: the source entity, the file name and the selected
 * fields. getEnumByEntityName looks up the export for an entity.
 */
package kd.taxc.tcvvt.common.enums;

/**
 * 集团会计数据导出csv：实体、文件名和导出字段
 */
public enum KjGroupCsvEnum {
    SUBJECT("tcvvt_clique_account", "kjkm", "nd_dm,number,name,kmlx,kmfx,parent.number as parent,enable"),
    /**
     * Voucher fields are aliased to upper-case names, so those aliases become the column names.
     * Subject fields keep their own names, apart from parent.number, which is aliased to parent.
     */
    VOUCHER("tcvvt_voucher", "kjpz", "nd_dm as ND_DM,kjqj as KJQJ,pzz as PZZ,pzh as PZH,flh as FLH,pz_rq as PZ_RQ,flzy as FLZY,km_dm as KM_DM,jfje as JFJE,"
            + "dfje as DFJE,wbbz as WBBZ,wbjfje as WBJFJE,wbdfje as WBDFJE,shr as SHR,zdr as ZDR,jzr as JZR,cn as CN,fjs as FJS");

    private final String entityName;
    private final String fileName;
    private final String fields;

    KjGroupCsvEnum(String entityName, String fileName, String fields) {
        this.entityName = entityName;
        this.fileName = fileName;
        this.fields = fields;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFields() {
        return fields;
    }

    /**
     * The search is linear, comparing exact entity names. Null or unknown input returns null,
     * because equals with null is false.
     */
    public static KjGroupCsvEnum getEnumByEntityName(String entityName) {
        for (KjGroupCsvEnum value : values()) {
            if (value.entityName.equals(entityName)) {
                return value;
            }
        }
        return null;
    }
}
