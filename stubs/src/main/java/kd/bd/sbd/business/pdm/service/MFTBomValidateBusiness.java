// Small working replacement of the maker's BOM validation service: whether a material's production info enables
// (and so requires) the auxiliary property.
package kd.bd.sbd.business.pdm.service;

import kd.bos.dataentity.entity.DynamicObject;

public final class MFTBomValidateBusiness {
    private MFTBomValidateBusiness() {
    }

    public static boolean isAuxpEnable(DynamicObject materialMftInfo, DynamicObject bomType, DynamicObject org) {
        DynamicObject material = materialMftInfo == null ? null : materialMftInfo.getDynamicObject("masterid");
        return material != null && material.getBoolean("isuseauxpty");
    }

    public static boolean isAuxpMustInput(DynamicObject materialMftInfo, DynamicObject bomType, DynamicObject org) {
        return isAuxpEnable(materialMftInfo, bomType, org);
    }
}
