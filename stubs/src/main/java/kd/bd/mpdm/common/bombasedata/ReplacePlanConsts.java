// Small working replacement of the maker's replace-plan constants: the id of the one preset replace rule record.
package kd.bd.mpdm.common.bombasedata;

public final class ReplacePlanConsts {
    /** The preset record of mpdm_bomrepconfig (the replace rules). */
    public static final long BOMREPCONFIGID = 1L;

    private ReplacePlanConsts() {
    }
}
