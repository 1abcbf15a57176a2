// Stand-in for the host platform's basedata control service (not rebuilt): a basedata row is visible to the
// org that created it, the org it is used by, and to every org when it has no creating org. The control view and
// the control strategies of a basedata are rows of the stand-in's tables t_bd_basedataview, t_bd_ctrlstrategy
// and t_bd_ctrlstrategydetail.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId).or("useorg", "=", orgId).or("createorg", "is null", null);
    }

    /** The org view scheme (id, number, treetype) that controls the basedata; null when none is set. */
    public static DynamicObject getCtrlview(String entity) {
        List<Map<String, Object>> rows = DB.rows("select fctrlview from t_bd_basedataview where fbasedataid = ?", new Object[] {entity});
        return rows.isEmpty() ? null : Store.get().load("bos_org_viewschema", rows.get(0).get("fctrlview"));
    }

    /** The control strategies the org may create the basedata with, joined by commas. */
    public static String getBdCtrlStrgy(String entity, String orgId) {
        List<String> strategies = new ArrayList<>();
        DB.rows("select d.fctrlstrategy from t_bd_ctrlstrategy a join t_bd_ctrlstrategydetail d on a.fid = d.fid"
                + " join t_bd_basedataview v on v.fid = a.fbasedataviewid where v.fbasedataid = ? and a.fcuid = ? order by d.fentryid",
                new Object[] {entity, orgId}).forEach(r -> strategies.add(String.valueOf(r.get("fctrlstrategy"))));
        return String.join(",", strategies);
    }

    /** Saves a basedata row changed for the org it is used by as that org's own copy of the same master. */
    public static boolean handleModify(DynamicObject obj) {
        DynamicObject useorg = obj.getDynamicObject("useorg");
        if (useorg == null) {
            return false;
        }
        Map<String, Object> raw = Store.toRaw(obj);
        Object master = Store.key(raw.get("masterid"));
        raw.put("masterid", master == null || Long.valueOf(0L).equals(master) ? obj.getPkValue() : master);
        raw.put("createorg", useorg.getPkValue());
        Store.clearIds(raw);
        Operations.save(new DynamicObject[] {Store.get().fromRaw(obj.getDynamicObjectType(), raw)});
        return true;
    }
}
