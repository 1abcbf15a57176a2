/*
 * Dialog that picks the version rule for initialising route versions, either a selected existing
 * rule or the default rule. After binding, it fills the default rule's number, name and entry
 * rows. On OK, it checks that a rule is chosen when the existing-rule flag is set and caches the
 * org ids from the custom params. It then blocks routes in those orgs whose version order number
 * lies outside the rule's entry seqs, and asks for confirmation. On Yes, confirmCallBack returns
 * ruleid and the cached orgids to the parent and closes. The cache is only filled in click, so the
 * confirmation must come from that path.
 */
package kd.mmc.fmm.formplugin.processroute;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.business.route.RouteOldVersionInitBusiness;
import kd.mmc.fmm.common.util.RouteOldVsersionInitUtils;

public class RouteDefVersionSelectFormPlugin extends AbstractFormPlugin {
    private static final String BTNOK = "btnok";
    /**
     * Grid of the default rule's version rows, filled by initData and read by getSeq when no rule
     * is given.
     */
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTNOK});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initData();
    }

    /**
     * Reads the orgids custom parameter and, as a side effect, caches the raw string so
     * confirmCallBack can pass it back unchanged.
     */
    public Set<Long> getOrgIdSet() {

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> parameterParams = parameter.getCustomParams();
        String orgIds = (String) parameterParams.get("orgids");
        getView().getPageCache().put("orgids", orgIds);
        return RouteOldVsersionInitUtils.ParseStringToLongSet(orgIds);
    }

    public void initData() {
        getModel().setValue("defrulenumber", RouteOldVsersionInitUtils.getDefRuleNumber());
        getModel().setValue("defrulename", RouteOldVsersionInitUtils.getDefRuleName());
        getView().updateView("defrulenumber");
        getView().updateView("defrulename");

        RouteOldVersionInitBusiness imp = new RouteOldVersionInitBusiness();
        // The rule loaded here is the source of the grid rows, and its entry collection is copied
        // one row per entry.
        DynamicObject newRule = imp.getRtVersionRule(0L, false, null);

        DynamicObjectCollection newRuleColl = newRule.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection coll = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject newRuleEntry : newRuleColl) {
            // Each grid row keeps the rule entry's version text and seq. The seq is what getSeq
            // later compares against route versions.
            DynamicObject entry = coll.addNew();
            entry.set("entryversionname", newRuleEntry.getString("version"));
            entry.set("entryseq", newRuleEntry.getInt("seq"));
        }
        // The entry cache is refreshed before updateView, so the grid shows the rows just added to
        // the model collection.
        getModel().updateEntryCache(coll);
        getView().updateView(ENTRYENTITY);
    }

    /**
     * Builds the set of allowed order numbers. A given rule is reloaded by its type and primary
     * key with only its entry seqs, and a null rule falls back to the grid's entryseq values.
     * Duplicate seqs collapse in the set.
     */
    public Set<Integer> getSeq(DynamicObject rule) {
        Set<Integer> ruleSeqSet = new HashSet<>(64);
        if (rule != null) {
            DynamicObject[] ruleAs = BusinessDataServiceHelper.load(rule.getDynamicObjectType().getName(),
                    "id,number,name,entryentity,entryentity.seq",
                    new QFilter[]{new QFilter("id", "=", rule.getPkValue())});

            DynamicObjectCollection ruleColl = ruleAs[0].getDynamicObjectCollection("entryentity");
            for (DynamicObject rullEntry : ruleColl) {
                ruleSeqSet.add(rullEntry.getInt("seq"));
            }
        } else {
            DynamicObjectCollection coll = this.getModel().getEntryEntity(ENTRYENTITY);
            for (DynamicObject rullEntry : coll) {
                ruleSeqSet.add(rullEntry.getInt("entryseq"));
            }
        }
        return ruleSeqSet;
    }

    /**
     * Returns one "number versionname orderseq " group per offending route, or an empty string
     * when none match. For example, with seqs {1, 2} and route R1 on version V3 with orderseq 3,
     * the result is "R1 V3 3 ".
     */
    public String checkRouteData(Set<Long> orgIdSet, Set<Integer> ruleEntrySeqSet) {
        StringBuilder sb = new StringBuilder();
        QFilter qf = new QFilter("createorg", "in", orgIdSet);
        // Only routes whose version value is above 0 are checked, so routes without a version
        // never appear in the message.
        qf.and(new QFilter("version", ">", 0L));
        qf.and(new QFilter("version.orderseq", "not in", ruleEntrySeqSet));
        DynamicObjectCollection coll = QueryServiceHelper.query("pdm_route",
                "number,version.name versionname,version.orderseq orderseq", new QFilter[]{qf});
        for (DynamicObject route : coll) {
            sb.append(route.getString("number")).append(" ").
                    append(route.getString("versionname")).append(" ").append(route.get("orderseq")).append(" ");
        }
        return sb.toString();
    }

    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();
        if (BTNOK.equals(key)) {
            boolean isExistversionrule = (boolean) getModel().getValue("isexistversionrule");
            DynamicObject rule = (DynamicObject) getModel().getValue("selversionrule");
            // Existing-rule mode needs a chosen rule, or the later rule.getString call would have
            // nothing to read.
            if (isExistversionrule && rule == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u7248\u672c\u89c4\u5219\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u5148\u5f55\u5165\u3002",
                        "RouteDefVersionSelectFormPlugin_01", "mmc-fmm-formplugin"));
                return;
            }
            // Called here so the org ids are cached before the confirmation whose callback reads
            // them.
            Set<Long> orgIdSet = getOrgIdSet();
            String ruleNumber = isExistversionrule ? rule.getString("number") : RouteOldVsersionInitUtils.getDefRuleNumber();
            // Only an existing rule is checked against the route data. The default rule goes
            // straight to confirmation.
            if (isExistversionrule) {
                Set<Integer> seqs = getSeq(isExistversionrule ? rule : null);
                String chkMsg = checkRouteData(orgIdSet, seqs);
                // Any listed route stops the process, and the message names the rule number and
                // the offending routes.
                if (!StringUtils.isEmpty(chkMsg)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("\u4ee5\u4e0b\u5de5\u827a\u8def\u7ebf\u53f7\u7684\u65e7\u7248\u672c\u5bf9\u5e94\u7684\u987a\u5e8f\u53f7\u4e0d\u5b58\u5728\u4e8e\u7248\u672c\u89c4\u5219\u201c%1$s\u201d\u7684\u5206\u5f55\u4e2d\uff1a%2$s",
                            "RouteDefVersionSelectFormPlugin_02", "mmc-fmm-formplugin"), ruleNumber, chkMsg));
                    return;
                }
            }
            // The surerule id ties the Yes/No answer back to confirmCallBack.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("surerule", this);
            this.getView().showConfirm(String.format(ResManager.loadKDString("\u60a8\u786e\u5b9a\u8981\u6309\u7248\u672c\u89c4\u5219\u201c%1$s\u201d\u6267\u884c\u521d\u59cb\u5316\u64cd\u4f5c\u5417\uff1f",
                    "RouteDefVersionSelectFormPlugin_03", "mmc-fmm-formplugin"), ruleNumber), MessageBoxOptions.YesNo, confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Any other callback id or a No answer leaves the dialog open.
        if ("surerule".equals(callBackId) && MessageBoxResult.Yes == e.getResult()) {
            Map<String, Object> params = new HashMap<>(16);
            boolean isExistversionrule = (boolean) getModel().getValue("isexistversionrule");
            DynamicObject rule = (DynamicObject) getModel().getValue("selversionrule");
            // ruleid is the selected rule's primary key as text, or "0" to mean the default rule.
            params.put("ruleid", isExistversionrule ? String.valueOf(rule.getPkValue()) : "0");
            params.put("orgids", getView().getPageCache().get("orgids"));
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }
}
