// Stand-in for the shared tax library's draft status helper (tctb_draft_main), written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public class StatusUtils {
    private static final String DRAFT = "tctb_draft_main";

    /** The draft of the type, org, period (yyyy-MM-dd) and purpose, or null. */
    public static DynamicObject queryOne(String draftType, String orgId, String skssqq, String skssqz, String draftPurpose) {
        return QueryServiceHelper.queryOne(DRAFT, MetadataUtil.getAllFieldString(DRAFT), filters(draftType, orgId, skssqq, skssqz, draftPurpose));
    }

    /** Deletes the draft and the declarations of the period whose templates use that draft type. */
    public static void delete(String draftType, String orgId, String skssqq, String skssqz, String draftPurpose) {
        DeleteServiceHelper.delete(DRAFT, filters(draftType, orgId, skssqq, skssqz, draftPurpose));
        List<String> types = new ArrayList<>();
        for (TemplateEnum e : TemplateEnum.values()) {
            if (e.getDraftType().equals(draftType)) {
                types.add(e.getDeclareType());
            }
        }
        DeleteServiceHelper.delete("tcvat_nsrxx", new QFilter[] {new QFilter("org", "=", Long.valueOf(orgId)),
            new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)), new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz)),
            new QFilter("type", "in", types)});
    }

    private static QFilter[] filters(String draftType, String orgId, String skssqq, String skssqz, String draftPurpose) {
        return new QFilter[] {new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("templatetype", "=", draftType),
            new QFilter("startdate", "=", DateUtils.stringToDate(skssqq)), new QFilter("enddate", "=", DateUtils.stringToDate(skssqz)),
            new QFilter("draftpurpose", "=", draftPurpose)};
    }
}
