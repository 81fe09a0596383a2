// Stand-in for the shared tax library's service result holder, written from its callers.
package kd.taxc.bdtaxr.common.dto;

public class TaxResult<T> {
    private T data;

    public TaxResult(T data) {
        this.data = data;
    }

    public T getData() { return data; }
}
