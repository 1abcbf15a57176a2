/*
 * Handles list toolbar clicks. When the item key matches costRoutelog, ignoring case, it opens the
 * pdm_costbomsynclog list, showing only rows whose moduler is pdm_route or pdm_eco. A null event
 * or an empty key stops after the base handler, and other keys do nothing.
 */
package kd.mmc.fmm.formplugin.processroute;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * @Description: 工艺路线列表插件
 */
public class FMMProcessRouteListPlugin extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt == null) {
            return;
        }
        String itemKey = evt.getItemKey();
        if (MMCUtils.isEmptyString(itemKey)) {
            return;
        }
        if (StringUtils.equalsIgnoreCase("costRoutelog", itemKey)) {
            Set<String> set = new HashSet<>();
            set.add("pdm_route");
            set.add("pdm_eco");

            // The in filter matches either module value. For example, a log row with moduler
            // pdm_eco passes, and one with any other module is hidden.
            QFilter filter = new QFilter("moduler", "in", set);
            ListShowParameter showParams = ShowFormHelper.createShowListForm("pdm_costbomsynclog", false,
                    0, false);
            // The filter is written into the list's filter parameter and stored back before
            // showForm, so the opened list applies it from the start.
            ListFilterParameter params = showParams.getListFilterParameter();
            params.setFilter(filter);
            showParams.setListFilterParameter(params);
            getView().showForm(showParams);
        }
    }
}
