/*
 * Runs the report fetch engine for a list of models. Each model's enabled rules are loaded and
 * passed to a TcvvtAccountTask, which the shared thread pool runs in batches. The engine waits on
 * each batch's Future in order, gathering summary objects. A model's detail rows are saved once
 * all its batches finish, and every summary is saved in one call after the last model.
 */
package kd.taxc.tcvvt.common.util.datasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvvt.common.util.engine.EngineModel;
import kd.taxc.tcvvt.common.util.threadpools.ThreadPoolsService;

/**
 * 财务报表取数引擎：按组织、所属期加载取数配置，分批并行计算各报表项目金额
 */
public class TcvvtEngineUtils {

    private static final String ACCESS_CONFIG = "tcvvt_accessconfig";

    /**
     * The limit applies to each Future on its own, not to the whole run, so a task with three
     * batches can wait up to 900 seconds.
     */
    private static final long TIMEOUT_SECONDS = 300L;

    /**
     * 返回取数汇总（tcvvt_main_account，含 formulakey、fetchamount），汇总与明细同时保存
     */
    public static List<DynamicObject> execute(RequestContext ctx, List<EngineModel> models)
            throws InterruptedException, ExecutionException, TimeoutException {
        List<DynamicObject> summaryList = new ArrayList<>();
        for (EngineModel model : models) {
            // 适用于该申报类型的取数配置
            List<DynamicObject> rules = loadEnabledRules(ACCESS_CONFIG, "id,number,org,accessproject,ruletype,entryentity",
                    Long.valueOf(model.getOrgId()), new QFilter("declaretype", "ftlike", model.getDeclareType()));
            TcvvtAccountTask task = new TcvvtAccountTask(model, rules, String.valueOf(ctx.getCurrUserId()));
            List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(task);
            for (Future<Object> future : futures) {
                // Each batch result must be a List of DynamicObject. A failure inside a batch
                // surfaces here as ExecutionException and stops the loop before any save for this
                // model.
                for (Object summary : (List<?>) future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    summaryList.add((DynamicObject) summary);
                }
            }
            // Details are saved per model, but summaries are saved only after the loop. If a later
            // model fails, earlier models keep their details and no summaries are saved.
            SaveServiceHelper.save(task.detailList.toArray(new DynamicObject[0]));
        }
        SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));
        return summaryList;
    }

    /**
     * 启用的取数配置（可附加条件）：公共规则与本组织自用规则，同一取数项目以自用规则为准
     */
    public static List<DynamicObject> loadEnabledRules(String entity, String fields, Long orgId, QFilter... filters) {
        List<QFilter> allFilters = new ArrayList<>();
        allFilters.add(new QFilter("enable", "=", Boolean.TRUE));
        allFilters.addAll(Arrays.asList(filters));
        // Public rules apply to every organisation, and private rules only to the given org.
        allFilters.add(new QFilter("ruletype", "=", "public")
                .or(new QFilter("ruletype", "=", "private").and(new QFilter("org", "=", orgId))));
        // Sorting by id makes the de-duplication below deterministic.
        DynamicObject[] configs = BusinessDataServiceHelper.load(entity, fields, allFilters.toArray(new QFilter[0]), "id");
        Map<String, DynamicObject> byProject = new LinkedHashMap<>();
        for (DynamicObject config : configs) {
            String projectId = config.getString("accessproject.id");
            // A project's first rule is kept unless a private rule for it comes later, and a
            // private rule always replaces the entry. For example, public id 5 and private id 9
            // keep 9, and a public rule after a private one does not replace it. Re-putting a key
            // keeps the project's original position in the LinkedHashMap.
            if (!byProject.containsKey(projectId) || "private".equals(config.getString("ruletype"))) {
                byProject.put(projectId, config);
            }
        }
        return new ArrayList<>(byProject.values());
    }
}
