// Small working replacement of the maker's background replacement task: applies each logged replace group to
// its BOM (delete: drop the replacement rows and clear the main rows; reset: delete then add; add: mark the main
// rows and add the plan's replacement rows with their quantities) and records the outcome in the log.
package kd.bd.mpdm.formplugin.bombasedata;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.bombasedata.ReplacePlanConsts;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReplacePlanUpdateBomRunner implements Runnable {
    private final Long logId;
    private DynamicObject config;

    /** The task of the log; the stand-in has one request context for every thread. */
    public ReplacePlanUpdateBomRunner(RequestContext context, Long logId) {
        this.logId = logId;
    }

    @Override
    public void run() {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "mpdm_replaceplan_log");
        String opKey = log.getString("optype");
        config = BusinessDataServiceHelper.loadSingle(ReplacePlanConsts.BOMREPCONFIGID, "mpdm_bomrepconfig");
        for (DynamicObject row : log.getDynamicObjectCollection("entryentity")) {
            try {
                apply(opKey, row);
                row.set("execstatus", "B");
            } catch (KDException e) {
                row.set("execstatus", "C");
                row.set("message", e.getMessage());
            }
        }
        log.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    private void apply(String opKey, DynamicObject logRow) {
        DynamicObject bom = BusinessDataServiceHelper.loadSingle(logRow.getLong("bomid"), "pdm_mftbom");
        Set<Long> ids = new HashSet<>();
        for (String id : logRow.getString("entryids").split(",")) {
            ids.add(Long.valueOf(id));
        }
        DynamicObjectCollection entries = bom.getDynamicObjectCollection("entry");
        List<DynamicObject> mains = new ArrayList<>();
        for (DynamicObject entry : new ArrayList<>(entries)) {
            if (!ids.contains(entry.getLong("id"))) {
                continue;
            }
            if (!"btn_addreplace".equals(opKey) && entry.getBoolean("entryisreplace")) {
                entries.remove(entry);
                continue;
            }
            entry.set("entryreplaceplan", null);
            entry.set("entryisreplaceplanmm", false);
            entry.set("entryreplacegroup", "");
            mains.add(entry);
        }
        if (!"btn_delreplace".equals(opKey)) {
            addReplace(entries, mains, logRow.getDynamicObject("replaceplan").getPkValue(), logRow.getString("replacegroup"));
        }
        SaveServiceHelper.save(new DynamicObject[] {bom});
    }

    private void addReplace(DynamicObjectCollection entries, List<DynamicObject> mains, Object planId, String group) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "mpdm_replaceplan");
        DynamicObject bomMain = null;
        DynamicObject planMain = null;
        for (DynamicObject main : plan.getDynamicObjectCollection("mainmaterentry")) {
            DynamicObject entry = findEntry(mains, main);
            if (entry == null) {
                throw new KDBizException("替代方案“" + plan.getString("number") + "”的主物料在BOM组件分录中不存在。");
            }
            entry.set("entryreplaceplan", plan);
            entry.set("entryisreplaceplanmm", main.getBoolean("isreplace"));
            entry.set("entryreplacegroup", group);
            if (main.getBoolean("isreplace")) {
                bomMain = entry;
                planMain = main;
            }
        }
        if (bomMain == null) {
            throw new KDBizException("替代方案“" + plan.getString("number") + "”的主物料没有替代主料。");
        }
        int at = entries.indexOf(mains.get(mains.size() - 1)) + 1;
        for (DynamicObject rep : plan.getDynamicObjectCollection("repmaterentry")) {
            BigDecimal[] qty = {rep.getBigDecimal("repmole"), rep.getBigDecimal("repdeno")};
            if (config == null || config.getBoolean("iscalculate")) {
                qty[0] = qty[0].multiply(bomMain.getBigDecimal("entryqtynumerator")).multiply(planMain.getBigDecimal("deno"));
                qty[1] = qty[1].multiply(bomMain.getBigDecimal("entryqtydenominator")).multiply(planMain.getBigDecimal("mole"));
            }
            if (config == null || config.getBoolean("isreduction")) {
                qty = reduce(qty[0], qty[1]);
            }
            DynamicObject material = rep.getDynamicObject("repmaterial");
            DynamicObject row = new DynamicObject(entries.getDynamicObjectType());
            row.set("entrytype", "A");
            row.set("entryqtytype", rep.getString("repqtytype"));
            row.set("entryisreplace", true);
            row.set("entryownertype", "bos_org");
            row.set("entrymaterial", material);
            row.set("entrymaterialid", material == null ? null : material.get("masterid"));
            row.set("entrymaterialattr", material == null ? null : material.get("materialattr"));
            row.set("entryversion", rep.get("repbomversion"));
            row.set("entryauxproperty", rep.get("repauxpty"));
            row.set("entryreplaceplan", plan);
            row.set("entryisreplaceplanmm", rep.getBoolean("isrep"));
            row.set("entryreplacegroup", group);
            row.set("reppriority", rep.get("reppriority"));
            row.set("entryqtynumerator", qty[0]);
            row.set("entryqtydenominator", qty[1]);
            row.set("entryfixscrap", rep.get("repfixscrap"));
            row.set("entryscraprate", rep.get("repscraprate"));
            row.set("entryvaliddate", bomMain.get("entryvaliddate"));
            row.set("entryinvaliddate", bomMain.get("entryinvaliddate"));
            entries.add(at++, row);
        }
    }

    private DynamicObject findEntry(List<DynamicObject> mains, DynamicObject planMain) {
        DynamicObject material = planMain.getDynamicObject("material");
        for (DynamicObject entry : mains) {
            if (material != null && entry.getLong("entrymaterialid") == material.getLong("masterid")
                    && (config == null || !config.getBoolean("entryver") || entry.getLong("entryversion") == planMain.getLong("bomversion"))
                    && (config == null || !config.getBoolean("auxproperties")
                        || entry.getLong("entryauxproperty") == planMain.getLong("auxpty"))) {
                return entry;
            }
        }
        return null;
    }

    /** Numerator and denominator as whole numbers without a common divisor. */
    private static BigDecimal[] reduce(BigDecimal mole, BigDecimal deno) {
        int scale = Math.max(0, Math.max(mole.stripTrailingZeros().scale(), deno.stripTrailingZeros().scale()));
        BigInteger a = mole.movePointRight(scale).toBigInteger();
        BigInteger b = deno.movePointRight(scale).toBigInteger();
        BigInteger g = a.gcd(b);
        return g.signum() == 0 ? new BigDecimal[] {mole, deno} : new BigDecimal[] {new BigDecimal(a.divide(g)), new BigDecimal(b.divide(g))};
    }
}
