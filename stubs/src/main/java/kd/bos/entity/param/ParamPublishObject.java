// Stand-in for the host platform's published app parameter (not rebuilt): the form that holds an app's parameters.
package kd.bos.entity.param;

public class ParamPublishObject {
    private final String formId;

    public ParamPublishObject(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }
}
