// Stand-in for the host platform's before-import-row event (not rebuilt): a plug-in may refuse the row.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.CancelEvent;

public class BeforeImportDataEventArgs extends CancelEvent {
    private final Map<String, Object> sourceData;
    private final Map<String, Object> option;
    private final List<String> cancelMessages = new ArrayList<>();
    private boolean fireAfterImportData = true;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source);
        this.sourceData = sourceData;
        this.option = option;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public void addCancelMessage(int rowIndex, int colIndex, String message) {
        cancelMessages.add(message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }

    public boolean isFireAfterImportData() {
        return fireAfterImportData;
    }

    public void setFireAfterImportData(boolean fireAfterImportData) {
        this.fireAfterImportData = fireAfterImportData;
    }
}
