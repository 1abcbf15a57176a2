// Stand-in for the host platform's basedata assign dialog plug-in (not rebuilt): shows the data handed in as
// selected, and on "btn_assign" records the selected data as used by the checked orgs in the basedata's use
// table <alias>_r3 (fid, fuseorgid).
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

public class AssignPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btn_assign");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<?> ids = getView().getFormShowParameter().getCustomParam("ids");
        BillList list = getControl("billlistap");
        list.select(getView().getFormShowParameter().getCustomParam("entityNumber"), ids == null ? List.of() : new ArrayList<>(ids));
    }

    @Override
    public void click(EventObject e) {
        if (!"btn_assign".equals(((Control) e.getSource()).getKey())) {
            return;
        }
        String entity = getView().getFormShowParameter().getCustomParam("entityNumber");
        List<String> orgs = new ArrayList<>(((TreeView) getControl("treeviewap")).getTreeState().getCheckedNodeIds());
        orgs.remove(String.valueOf((Object) getView().getFormShowParameter().getCustomParam("useOrgId")));
        Object[] pks = ((BillList) getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
        if (entity == null || orgs.isEmpty() || pks.length == 0) {
            return;
        }
        MainEntityType type = Store.get().type(entity);
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        String table = type.getAlias() + "_r3";
        DB.execute(route, "create table if not exists " + table + " (fid bigint, fuseorgid bigint)");
        List<Object[]> rows = new ArrayList<>();
        for (Object pk : pks) {
            for (String org : orgs) {
                rows.add(new Object[] {pk, Long.valueOf(org)});
            }
        }
        DB.executeBatch(route, "insert into " + table + " (fid, fuseorgid) values (?, ?)", rows);
        Host.log("assign " + entity + " " + java.util.Arrays.toString(pks) + " to " + orgs);
    }
}
