/*
 * Holds one field-mapping record: an entity number, whether the mapping targets an entry, the
 * entry name, and a pair of field names, mmcField and sysField. The constructor sets all five
 * values and plain getters and setters expose them without checks. The class is package-private.
 */
package kd.mmc.fmm.formplugin;

class FixEntryModel {
    String entityNumber;
    /**
     * This is a boxed Boolean, so it can hold null, and unboxing null in a condition throws
     * NullPointerException.
     */
    Boolean isEntry;
    String entryName;
    String mmcField;
    String sysField;

    public FixEntryModel(String entityNumber, Boolean isEntry, String entryName, String mmcField, String sysField) {
        this.entityNumber = entityNumber;
        this.isEntry = isEntry;
        this.entryName = entryName;
        this.mmcField = mmcField;
        this.sysField = sysField;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Boolean getIsEntry() {
        return isEntry;
    }

    public void setIsEntry(Boolean entry) {
        isEntry = entry;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String getMmcField() {
        return mmcField;
    }

    public void setMmcField(String mmcField) {
        this.mmcField = mmcField;
    }

    public String getSysField() {
        return sysField;
    }

    public void setSysField(String sysField) {
        this.sysField = sysField;
    }
}
