// Stand-in for the shared tax library's result of a sheet action (code 200 or 500, message), written from its callers.
package kd.taxc.bdtaxr.common.declare.model.result;

public class BaseResult {
    private Integer code;
    private String message;

    public BaseResult(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public Integer getCode() { return code; }
    public String getMessage() { return message; }
}
