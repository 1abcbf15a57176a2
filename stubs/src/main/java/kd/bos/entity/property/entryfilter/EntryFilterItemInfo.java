// Stand-in for the host platform's entry filter item (not rebuilt): a field path, a value and a compare operator.
package kd.bos.entity.property.entryfilter;

public class EntryFilterItemInfo {
    private final String fieldName;
    private final Object value;
    private final String compareType;

    public EntryFilterItemInfo(String fieldName, Object value, String compareType) {
        this.fieldName = fieldName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getValue() {
        return value;
    }

    public String getCompareType() {
        return compareType;
    }
}
