/*
 * Pairs a wizard step's form id with how the form is opened. The show type is a plain string such
 * as "Form" or "Bill". Both values are fixed at construction.
 */
package kd.taxc.tcvvt.common.enums;

/**
 * 申报步骤页面：表单标识与打开方式（Form/Bill/BillList）
 */
public class DeclarePageType {

    private final String entity;

    private final String showType;

    public DeclarePageType(String entity, String showType) {
        this.entity = entity;
        this.showType = showType;
    }

    public String getEntity() {
        return entity;
    }

    public String getShowType() {
        return showType;
    }
}
