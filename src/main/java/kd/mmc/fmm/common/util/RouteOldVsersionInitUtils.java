/*
 * Supports version initialization of existing process routes per organization. It keeps one status
 * row per organization in its own entity, created on first write and then updated, and answers
 * status queries for sets of organizations. Single-organization checks reuse those queries with a
 * one-element set. It also resolves the organizations in scope, checks for routes with and without
 * versions, validates the default version rule, and saves the organization's fmm app parameter.
 */
package kd.mmc.fmm.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bd.mpdm.common.route.ProcessRouteVersionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 工艺路线老版本初始化：组织的初始化状态（pdm_rtversioninit：org, initstatus A 执行中 / B 已完成）、默认版本规则与历史工艺路线检查
 */
public class RouteOldVsersionInitUtils {
    public static final String INIT_ENTITY = "pdm_rtversioninit";
    public static final String STATUS_RUNNING = "A";
    public static final String STATUS_END = "B";
    public static final String OP_SYSPARAM_OPEN = "openRtVersionSystemParam";
    private static final String ROUTE = "pdm_route";

    private RouteOldVsersionInitUtils() {
    }

    /** 选择的组织：全部组织为有工艺路线的创建组织，否则为“id;id;” */
    public static Set<Long> getOrgIdSet(String isAllOrg, String selectOrgIds) {
        // Any value other than the exact string "true" selects the explicit id list, so "TRUE" or
        // null go there too.
        if (!"true".equals(isAllOrg)) {
            return ParseStringToLongSet(selectOrgIds);
        }
        Set<Long> orgIds = new LinkedHashSet<>(16);
        // No filter is passed, so every route is read. Organization id 0 is skipped, and
        // duplicates collapse in the set, which keeps first-seen order.
        for (DynamicObject route : QueryServiceHelper.query(ROUTE, "createorg", null)) {
            if (route.getLong("createorg") != 0L) {
                orgIds.add(route.getLong("createorg"));
            }
        }
        return orgIds;
    }

    /** “[1, 2]”、“[1,2]”或“1;2;”中的 id */
    public static Set<Long> ParseStringToLongSet(String ids) {
        Set<Long> set = new LinkedHashSet<>(16);
        // Splitting on runs of non-digits accepts any separator: "[1, 2]" yields "", "1", "2" and
        // "1;2;" yields "1", "2". The leading empty piece is dropped below.
        for (String id : ids == null ? new String[0] : ids.split("\\D+")) {
            if (!id.isEmpty()) {
                set.add(Long.valueOf(id));
            }
        }
        return set;
    }

    /**
     * Returns those of the given organizations that have an init row with exactly this status; an
     * organization with no row is in neither status set.
     */
    private static Set<Long> orgsInStatus(Set<Long> orgIds, String status) {
        Set<Long> set = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(INIT_ENTITY, "org",
                new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("initstatus", "=", status)})) {
            set.add(row.getLong("org"));
        }
        return set;
    }

    public static Set<Long> getEndInitStatusOrgId(Set<Long> orgIds) {
        return orgsInStatus(orgIds, STATUS_END);
    }

    public static Set<Long> getIsRunningStatusOrgId(Set<Long> orgIds) {
        return orgsInStatus(orgIds, STATUS_RUNNING);
    }

    public static boolean isInitRunning(Long orgId) {
        return !getIsRunningStatusOrgId(Collections.singleton(orgId)).isEmpty();
    }

    public static boolean isEndInit(Long orgId) {
        return !getEndInitStatusOrgId(Collections.singleton(orgId)).isEmpty();
    }

    public static void setInitRunning(Long orgId) {
        setInitStatus(orgId, STATUS_RUNNING);
    }

    /** 记录组织的初始化状态，空为未初始化 */
    public static void setInitStatus(Long orgId, String status) {
        // Loads the organization's existing row so a status change updates it instead of adding a
        // second row; a new row is made only when none is found.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(INIT_ENTITY, "id,org,initstatus",
                new QFilter[] {new QFilter("org", "=", orgId)});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(INIT_ENTITY);
            row.set("org", orgId);
        }
        row.set("initstatus", status);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    public static String getOrgName(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[] {new QFilter("id", "=", orgId)});
        // Falls back to the id as text when no organization with that id is found.
        return org == null ? String.valueOf(orgId) : org.getString("name");
    }

    public static String getOrgNames(Set<Long> orgIds) {
        StringJoiner names = new StringJoiner("、");
        for (Long orgId : orgIds) {
            names.add(getOrgName(orgId));
        }
        return names.toString();
    }

    public static String getDefRuleNumber() {
        // Both rule getters fetch the default version rule for argument B on each call and return
        // an empty string when there is none.
        DynamicObject rule = ProcessRouteVersionUtils.getDefaultVersionRule("B");
        return rule == null ? "" : rule.getString("number");
    }

    public static String getDefRuleName() {
        DynamicObject rule = ProcessRouteVersionUtils.getDefaultVersionRule("B");
        return rule == null ? "" : rule.getString("name");
    }

    public static boolean isFromSysParamOpen(String opKey) {
        return OP_SYSPARAM_OPEN.equals(opKey);
    }

    /** 组织有带旧版本的工艺路线（需在工艺路线列表按版本规则初始化） */
    public static boolean isExistsHisRtByParam(Long orgId) {
        // Counterpart of the next method: this one finds the organization's routes with a version
        // above 0, that one finds routes with no version at all.
        return QueryServiceHelper.exists(ROUTE, new QFilter[] {new QFilter("createorg", "=", orgId), new QFilter("version", ">", 0L)});
    }

    /** 组织有没有版本的工艺路线 */
    public static boolean isExistsHisNullVersionRt(Long orgId) {
        return QueryServiceHelper.exists(ROUTE, new QFilter[] {new QFilter("createorg", "=", orgId), QFilter.isNull("version")});
    }

    /** 没有版本的工艺路线将取默认版本规则的首个版本：规则须存在且该版本名称不为空 */
    public static String checkVersionNameIsValide(Long orgId) {
        DynamicObject rule = ProcessRouteVersionUtils.getDefaultVersionRule("B");
        DynamicObjectCollection versions = rule == null ? null : rule.getDynamicObjectCollection("entryentity");
        // Only the first row of the rule's entry is checked, and a name of only spaces counts as
        // empty. An empty return means valid; otherwise the localized message names the
        // organization.
        if (versions == null || versions.isEmpty() || MMCUtils.isEmptyString(versions.get(0).getString("version"))) {
            return String.format(ResManager.loadKDString("默认版本规则没有可用的版本名称，无法为组织“%1$s”的工艺路线初始化版本。",
                    "RouteOldVsersionInitUtils_01", "mmc-fmm-common"), getOrgName(orgId));
        }
        return "";
    }

    /** 保存组织的制造基础应用参数 */
    public static void setBizAppParamData(Long orgId, String paramKey, boolean value) {
        // The app id and its organization function are looked up by app number fmm and used as the
        // parameter scope, with the account book fixed at 0. Only the one given key is written.
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc",
                new QFilter[] {new QFilter("number", "=", "fmm")});
        AppParam appParam = new AppParam();
        appParam.setAppId(app.getString("id"));
        appParam.setViewType(app.getString("orgfunc"));
        appParam.setOrgId(orgId);
        appParam.setActBookId(0L);
        Map<String, Object> values = new HashMap<>(2);
        values.put(paramKey, value);
        SystemParamServiceHelper.saveParameter(appParam, values);
    }
}
