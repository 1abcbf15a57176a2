/*
 * Holds the caches used by process route import. routeVerMap is a plain static HashMap filled
 * elsewhere. Every other map is a Lookup that runs its loader query again on each get and stores
 * nothing. The private helpers are those loaders and return null when no record matches.
 */
package kd.mmc.fmm.common.constants;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工艺路线导入时用到的数据缓存
 */
public class RouteConst {
    /** 物料编码|物料控制组编码|空-版本规则编码-版本名称 -> 工艺路线版本（导入前预查询） */
    public static Map<String, Object> routeVerMap = new HashMap<>(64);
    /** 工艺路线编码 -> 存在已提交或已审核的该编码工艺路线的创建组织编码 */
    public static Map<String, List<String>> existRoute = new Lookup<>(number -> routeOrgs(number, null));
    /** 工艺路线编码 -> 该编码工艺路线正在工程变更（变更单未审核）的创建组织编码 */
    public static Map<String, List<String>> existEcnRoute = new Lookup<>(RouteConst::ecnRouteOrgs);
    /** 引入的基础资料列 -> 引入时识别它的子列：引入模板按编码识别 */
    public static Map<String, Set<String>> columnMap = new Lookup<>(column -> Collections.singleton("number"));
    /** 物料编码或名称 -> 物料基本单位 */
    public static Map<String, Object> materialUnitMap = new Lookup<>(RouteConst::materialUnit);
    /** 工序编码 -> 工序说明 */
    public static Map<String, Object> operatDescMap = new Lookup<>(RouteConst::operationDesc);
    /** 工作中心编码或名称 -> 加工策略 processstrategy 与作业 processactivetable */
    public static Map<String, Object> operatActiveMap = new Lookup<>(RouteConst::workCentreActivity);
    /** 工序控制策略编码或名称 -> 加工类型 */
    public static Map<String, Object> machTypeMap = new Lookup<>(RouteConst::machiningType);

    private RouteConst() {
    }

    /**
     * Matches a record whose number or whose name equals the key, so an import cell may hold
     * either.
     */
    private static QFilter numberOrName(String key) {
        return new QFilter("number", "=", key).or(new QFilter("name", "=", key));
    }

    private static List<String> routeOrgs(String number, QFilter filter) {
        // A given filter replaces the default status B/C condition rather than adding to it, so
        // existEcnRoute lists routes in any status.
        QFilter f = new QFilter("number", "=", number).and(filter != null ? filter : new QFilter("status", "in", new String[] {"B", "C"}));
        // An empty list means no route matched.
        List<String> orgs = new ArrayList<>(4);
        for (DynamicObject route : QueryServiceHelper.query("pdm_route", "createorg.number orgnum", new QFilter[] {f})) {
            orgs.add(route.getString("orgnum"));
        }
        return orgs;
    }

    private static List<String> ecnRouteOrgs(String number) {
        List<String> ecnNos = new ArrayList<>(4);
        // Collects the bill numbers of every pdm_eco bill whose billstatus is not C, across all
        // organizations.
        for (DynamicObject eco : QueryServiceHelper.query("pdm_eco", "billno", new QFilter[] {new QFilter("billstatus", "!=", "C")})) {
            ecnNos.add(eco.getString("billno"));
        }
        // Null, not an empty list, when no such bill exists; otherwise, with open bills ECO1 and
        // ECO2, returns the organizations of route rows with this number whose entryecnno is ECO1
        // or ECO2.
        return ecnNos.isEmpty() ? null : routeOrgs(number, new QFilter("processentry.entryecnno", "in", ecnNos));
    }

    private static Object materialUnit(String key) {
        // Two queries: the material's baseunit id first, then that unit's id, number and name; the
        // unit row is returned, or null when either lookup misses.
        DynamicObject material = QueryServiceHelper.queryOne("bd_material", "baseunit", new QFilter[] {numberOrName(key)});
        return material == null ? null : QueryServiceHelper.queryOne("bd_measureunits", "id,number,name",
                new QFilter[] {new QFilter("id", "=", material.getLong("baseunit"))});
    }

    private static Object operationDesc(String number) {
        DynamicObject operation = QueryServiceHelper.queryOne("mpdm_workprocedure", "name", new QFilter[] {new QFilter("number", "=", number)});
        return operation == null ? null : operation.getString("name");
    }

    private static Object workCentreActivity(String key) {
        // Loaded as an entity so the strategy reference and the activity entry collection can be
        // returned as objects.
        DynamicObject centre = BusinessDataServiceHelper.loadSingle("mpdm_workcentre", "processstrategy,processactivetable",
                new QFilter[] {numberOrName(key)});
        if (centre == null) {
            return null;
        }
        Map<String, Object> activity = new HashMap<>(2);
        activity.put("processstrategy", centre.getDynamicObject("processstrategy"));
        activity.put("processactivetable", centre.getDynamicObjectCollection("processactivetable"));
        return activity;
    }

    private static Object machiningType(String key) {
        DynamicObject strategy = QueryServiceHelper.queryOne("mpdm_oprctrlstrategy", "machiningtype", new QFilter[] {numberOrName(key)});
        return strategy == null ? null : strategy.get("machiningtype");
    }

    /** 按键即时查询的缓存：取值时从业务数据查出 */
    private static final class Lookup<V> extends AbstractMap<String, V> {
        /**
         * Called on every get with the key's string form; its result is never stored.
         */
        private final Function<String, V> loader;

        Lookup(Function<String, V> loader) {
            this.loader = loader;
        }

        @Override
        public V get(Object key) {
            // A null key returns null without querying.
            return key == null ? null : loader.apply(key.toString());
        }

        @Override
        public Set<Entry<String, V>> entrySet() {
            // With an empty entrySet, AbstractMap gives size 0, containsKey false for every key
            // and empty iteration, and its put throws UnsupportedOperationException, so get is the
            // only working operation.
            return Collections.emptySet();
        }
    }
}
