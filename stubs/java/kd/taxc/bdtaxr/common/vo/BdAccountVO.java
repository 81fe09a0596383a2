// Stand-in for the shared tax library's account value object, written from its callers.
package kd.taxc.bdtaxr.common.vo;

public class BdAccountVO {
    private final Long id;
    private final String number;

    public BdAccountVO(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
