// Stand-in for the shared tax library's rule data types (tax-rate conversions of a fetched amount), written from its callers.
package kd.taxc.bdtaxr.common.enums;

public enum DataType {
    // 价税合计转不含税
    JSFLQS("jsflqs"),
    // 税额按税率倒算收入
    CYSLDSQS("cysldsqs"),
    // 税额倒算含税收入
    SEHSHSJ("sehshsj");

    private final String code;

    DataType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
