/*
 * Assigns process-version records to all process routes created by one organization, following a
 * version rule, and records the organization's initialization status. exec loads the rule and maps
 * each rule entry's seq to its version name. It then picks a seq for each route and fetches or
 * creates the matching version through getVersion. The status is set to the end value on success
 * and to an empty string otherwise.
 */
package kd.mmc.fmm.business.route;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.route.ProcessRouteVersionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.fmm.common.util.RouteOldVsersionInitUtils;

/**
 * 工艺路线老版本初始化：按版本规则为组织的工艺路线赋版本（mpdm_processversion），并记录组织的初始化状态
 */
public class RouteOldVersionInitBusiness {
    private static final String RULE_ENTITY = "bd_bomversionrule";
    private static final String VERSION_ENTITY = "mpdm_processversion";

    /**
     * 版本规则
     *
     * @param ruleId 规则，0 为默认版本规则
     * @param audited 只取已审核的规则
     * @param ruleType 规则类型，空为工艺路线 B
     */
    public DynamicObject getRtVersionRule(long ruleId, boolean audited, String ruleType) {
        // Rule id 0 selects the default rule for the type, falling back to type B when none is
        // given; any other id loads that bd_bomversionrule record directly.
        DynamicObject rule = ruleId == 0L ? ProcessRouteVersionUtils.getDefaultVersionRule(ruleType == null ? "B" : ruleType)
                : BusinessDataServiceHelper.loadSingle(ruleId, RULE_ENTITY);
        // With audited set, a rule whose status is anything other than C yields null; a missing
        // rule stays null either way.
        return rule != null && audited && !"C".equals(rule.getString("status")) ? null : rule;
    }

    /**
     * 为组织的工艺路线按规则赋版本：有旧版本的取规则中相同顺序号的版本，没有版本的取规则的首个版本
     *
     * @return 错误信息，成功为空
     */
    public String exec(Long orgId, String ruleid, String opKey) {
        StringBuilder error = new StringBuilder();
        // Long.parseLong throws NumberFormatException when ruleid is null or not numeric, before
        // any status is written.
        DynamicObject rule = getRtVersionRule(Long.parseLong(ruleid), true, null);
        if (rule == null || rule.getDynamicObjectCollection("entryentity").isEmpty()) {
            error.append(String.format(ResManager.loadKDString("组织“%1$s”：版本规则不存在、未审核或没有版本。",
                    "RouteOldVersionInitBusiness_01", "mmc-fmm-business"), RouteOldVsersionInitUtils.getOrgName(orgId)));
            RouteOldVsersionInitUtils.setInitStatus(orgId, "");
            return error.toString();
        }
        // When a seq repeats, the later entry overwrites the earlier one in this map.
        Map<Integer, String> versionNames = new HashMap<>(16);
        for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
            versionNames.put(entry.getInt("seq"), entry.getString("version"));
        }
        // Entry 0 exists because the empty case returned above; it is the first entry in
        // collection order, not necessarily the smallest seq.
        int firstSeq = rule.getDynamicObjectCollection("entryentity").get(0).getInt("seq");
        DynamicObject[] routes = BusinessDataServiceHelper.load("pdm_route", "id,number,version",
                new QFilter[] {new QFilter("createorg", "=", orgId)});
        for (DynamicObject route : routes) {
            DynamicObject oldVersion = route.getDynamicObject("version");
            // Example: rule entries seq 1 -> V1 and seq 2 -> V2; a route with no version takes seq
            // 1 and gets V1, one whose old version has orderseq 2 gets V2, and orderseq 3 is
            // reported below and left unchanged.
            int seq = oldVersion == null ? firstSeq : oldVersion.getInt("orderseq");
            if (!versionNames.containsKey(seq)) {
                error.append(String.format(ResManager.loadKDString("工艺路线“%1$s”的版本顺序号%2$s不在版本规则“%3$s”中。",
                        "RouteOldVersionInitBusiness_02", "mmc-fmm-business"), route.getString("number"), seq, rule.getString("number")));
                continue;
            }
            route.set("version", getVersion(orgId, rule, seq, versionNames.get(seq)));
        }
        // One unmatched route blocks saving every route; version records created by getVersion
        // were saved when created and are kept.
        if (error.length() == 0) {
            SaveServiceHelper.save(routes);
        }
        RouteOldVsersionInitUtils.setInitStatus(orgId, error.length() == 0 ? RouteOldVsersionInitUtils.STATUS_END : "");
        return error.toString();
    }

    /** 组织在规则下该顺序号的版本，没有时新建 */
    private DynamicObject getVersion(Long orgId, DynamicObject rule, int seq, String name) {
        // Reuses a version matched on organization, rule and orderseq, loading only its id.
        DynamicObject version = BusinessDataServiceHelper.loadSingle(VERSION_ENTITY, "id", new QFilter[] {
            new QFilter("createorg", "=", orgId), new QFilter("versionrule", "=", rule.getPkValue()), new QFilter("orderseq", "=", seq)});
        if (version == null) {
            // A new version is numbered as the rule number, a dash and the seq (rule VR01, seq 2
            // gives VR01-2), and is saved at once so later routes with the same seq find and reuse
            // it.
            version = BusinessDataServiceHelper.newDynamicObject(VERSION_ENTITY);
            version.set("number", rule.getString("number") + "-" + seq);
            version.set("name", name);
            version.set("orderseq", seq);
            version.set("versionrule", rule);
            version.set("createorg", orgId);
            version.set("status", "C");
            version.set("enable", "1");
            version.set("effectivedate", new Date());
            version.set("expirationdate", new GregorianCalendar(2100, Calendar.JANUARY, 1).getTime());
            SaveServiceHelper.save(new DynamicObject[] {version});
        }
        return version;
    }
}
