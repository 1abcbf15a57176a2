/*
 * Replaces the list's data provider with one that shows each row's number in its name column, so
 * lookup lists display codes where names would appear.
 */
package kd.mmc.fmm.formplugin.mftbom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;

public class BomF7ListPlugin extends AbstractListPlugin {

	/**
	 * Created on the first beforeCreateListDataProvider call and reused on later calls, so the
	 * list keeps a single provider.
	 */
	private ListDataProvider bomProvider = null;

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        if(bomProvider==null) {
        	bomProvider = new BomProviderImpl();
        	args.setListDataProvider(bomProvider);
        }else {
        	args.setListDataProvider(bomProvider);
        }
    }

    static class BomProviderImpl extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection colls = super.getData(start, limit);
            if(null==colls || colls.isEmpty()) {
            	return colls;
            }
            // Null rows are skipped, and only rows that have both number and name are changed: the
            // name is overwritten, so number "B001" makes name "B001".
            for(DynamicObject dyn : colls) {
            	if(dyn==null) {
            		continue;
            	}
            	if(dyn.containsProperty("number") && dyn.containsProperty("name")) {
            		// 将名称显示为编码的值
            		dyn.set("name", dyn.getString("number"));
            	}
            }
            return colls;
        }
    }
}
