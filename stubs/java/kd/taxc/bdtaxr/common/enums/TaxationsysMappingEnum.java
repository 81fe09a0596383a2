// Stand-in for the shared tax library's taxation-system enum, written from its callers.
package kd.taxc.bdtaxr.common.enums;

public enum TaxationsysMappingEnum {
    /** Mainland China: the id of its row in the taxation-system base data. */
    CHN(1L);

    private final Long id;

    TaxationsysMappingEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
