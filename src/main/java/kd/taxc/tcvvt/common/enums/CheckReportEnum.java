package kd.taxc.tcvvt.common.enums;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 报送表单：名称为财务报表类别信息 submissionform 中保存的编码，
 * 预置报表 tcvvt_check_report 的 id 为 模板序号*100+表单序号（模板 FR0001 至 FR0011）
 */
public enum CheckReportEnum {
    // 资产负债表
    ZCFZB(1),
    // 利润表
    LRB(2),
    // 现金流量表
    XJLLB(3),
    // 所有者权益变动表
    SYZQYBDB(4);

    private final int index;

    CheckReportEnum(int index) {
        this.index = index;
    }

    public Collection<Long> getReportIds() {
        List<Long> ids = new ArrayList<>(11);
        for (long template = 1; template <= 11; template++) {
            ids.add(template * 100 + index);
        }
        return ids;
    }
}
