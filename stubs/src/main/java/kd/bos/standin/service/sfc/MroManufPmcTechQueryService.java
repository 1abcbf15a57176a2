// Small working replacement of the order application's (sfc) MRO process-plan query service: the process-plan
// page embedded in a gantt is a list of sfc_mromanuftech orders; its selection gives the orders' operation
// entries, and a refresh reads the list again and hands back the client action that shows its rows.
package kd.bos.standin.service.sfc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.list.IListView;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MroManufPmcTechQueryService {
    /** The operation entry ids of the orders selected on the page. */
    public Set<Long> getSelectedMroManuPMCfTechData(Map<Object, Object> param) {
        Set<Long> ids = new LinkedHashSet<>();
        for (ListSelectedRow row : page(param).getSelectedRows()) {
            DynamicObject order = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "sfc_mromanuftech");
            for (DynamicObject entry : order.getDynamicObjectCollection("entryentity")) {
                ids.add(entry.getLong("id"));
            }
        }
        return ids;
    }

    /** Reads the page's orders again: the client action that shows them. */
    public List<Object> refreshMroManuPMCfTechData(Map<Object, Object> param) {
        IListView page = page(param);
        page.refresh();
        List<Object> rows = new ArrayList<>();
        page.getCurrentListAllRowCollection().forEach(r -> rows.add(r.getPrimaryKeyValue()));
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("a", "refreshRows");
        action.put("rows", rows);
        List<Object> actions = new ArrayList<>();
        actions.add(action);
        return actions;
    }

    private static IListView page(Map<Object, Object> param) {
        Object view = SessionManager.getCurrent().getView((String) param.get("pageId"));
        if (!(view instanceof IListView)) {
            throw new KDBizException("process-plan page " + param.get("pageId") + " is not open");
        }
        return (IListView) view;
    }
}
