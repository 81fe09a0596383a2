/*
 * Exports account subject records of one year to CSV for several organizations at once.
 * registerListener hooks this plugin into the organization picker, and beforeF7Select then limits
 * that picker to the organizations the current user may view. beforeBindData presets the
 * organization and year before the form shows. afterDoOperation reacts only to a successful
 * "exportcsv" operation: it reads the chosen organizations, year and status from the form, builds
 * the filter and hands it to ExportUtil. validatorAndSetOrg is static and runs the same permission
 * query that the picker uses.
 */
package kd.taxc.tcvvt.formplugin.subject;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvvt.business.qhjt.QhjtCommonBusiness;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.ExportUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 *  科目导出csv的插件
 */
public class TcvvtSubjectMultiOrgOutportCsvPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Registering here makes beforeF7Select run every time the organization picker opens.
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The permitted organizations are queried on each open, so the filter follows the user's
        // permissions at that moment.
        List<Long> orgList = TcvvtTaxOrgCommonBusiness.queryOrgIdByViewWithPerm(RequestContext.get().getCurrUserId(), "10");
        QFilter qFilter = new QFilter("id", QCP.in, orgList);
        evt.getCustomQFilters().add(qFilter);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs before binding, so the form opens with an organization already chosen.
        validatorAndSetOrg(this.getView(),this.getModel());
        //设置年度默认值为上年
        this.getModel().setValue("nd_dm", DateUtils.addYear(new Date(),-1));
    }

    /**
     * 导出功能操作
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only a successful export operation goes on; every other operation key passes through
        // unchanged.
        if(args.getOperateKey().equals("exportcsv") && args.getOperationResult().isSuccess()){
            DynamicObject dataEntity = this.getModel().getDataEntity();
            MulBasedataDynamicObjectCollection orgRows = (MulBasedataDynamicObjectCollection) dataEntity.get("org");
            // The organization field holds several values, and each row keeps the chosen
            // organization under "fbasedataid", so the ids are read from there.
            List<Long> orgIds = orgRows.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            // This string is used only for the emptiness check; the filter below takes the year
            // from the date itself.
            String year = DateUtils.getFirstDateOfMonthStr(dataEntity.getDate("nd_dm"),"yyyy");
            String status = dataEntity.getString("status");
            //注：导出值要从界面上取，字段值，其他为空的情况是导出不走的。
            if(ObjectUtils.isEmpty(orgIds) || ObjectUtils.isEmpty(year) || ObjectUtils.isEmpty(status)){
                return;
            }
            // The stored year is a date, so rows are matched on the first day of the chosen year.
            QFilter filter = new QFilter("year", QCP.equals, DateUtils.getFirstDateOfYear(dataEntity.getDate("nd_dm")));
            //status=2时为全部，不需要过滤
            if(!"2".equals(status)){
                // Any status other than "2" is compared directly with the record's enable value.
                filter.and(new QFilter("enable", QCP.equals, status));
            }
            // The organization map and the id list both go to ExportUtil together with the view
            // and the record's "number" field.
            Map<String, String> orgMap = QhjtCommonBusiness.queryAccountingOrgByIds(orgIds);
            ExportUtil.downloadKjGroupCsvFile("tcvvt_clique_account", filter, this.getView(), "number",orgMap, orgIds);
        }
    }


    /**
     *  判断和设置组织默认值的方法
     * @param view
     * @param model
     */
    public static void validatorAndSetOrg(IFormView view, IDataModel model) {
        // The value -1 remains when the user has no permitted organization, and -1 is then written
        // to the field.
        Long orgId = -1L;
        List<Long> orgList = TcvvtTaxOrgCommonBusiness.queryOrgIdByViewWithPerm(RequestContext.get().getCurrUserId(), "10");
        if(ObjectUtils.isNotEmpty(orgList)){
            //从当前登录组织获取
            long currorgId = RequestContext.get().getOrgId();
            // The current login organization wins only if it is permitted; otherwise the first
            // permitted id in query order is used.
            if(orgList.contains(currorgId)){
                orgId = currorgId;
            }else{
                //取第一个组织
                orgId = orgList.get(0);
            }
        }
        model.setItemValueByID("org", orgId);
    }

}
