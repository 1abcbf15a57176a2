// Small working replacement of the maker's engineering change page (pdm_bom_eco): the ECO BOM of the focused
// pentry row is kept serialized in the page cache and shown in the embedded pdm_ecobom page.
package kd.bd.mpdm.formplugin.eco;

import java.util.EventObject;

import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BomEcoEditPlugin extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        EntryGrid grid = getControl("pentry");
        grid.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        if (getModel().getEntryRowCount("pentry") > 0) {
            EntryGrid grid = getControl("pentry");
            grid.selectRows(0);
            showEcoBom(0);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        showEcoBom(e.getRow());
    }

    /** Serializes the row's ECO BOM into the page cache and shows it in the embedded page. */
    private void showEcoBom(int row) {
        String ecobomid = getModel().getEntryRowEntity("pentry", row).getString("ecobomid");
        DynamicObject ecobom = BusinessDataServiceHelper.loadSingle(ecobomid, "pdm_ecobom");
        IPageCache pc = getPageCache();
        pc.put("SerializeCacheType", "pdm_ecobom");
        pc.put("lastindex", String.valueOf(row));
        pc.put("mmc_pdm_selectbomid", ecobomid);
        pc.put(ecobomid, ecobom == null ? null : ECNLocalCacheUtils.serializeToBase64(ecobom));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pdm_ecobom");
        p.getOpenStyle().setShowType(ShowType.InContainer);
        p.getOpenStyle().setTargetKey("ecobomap");
        getView().showForm(p);
    }
}
