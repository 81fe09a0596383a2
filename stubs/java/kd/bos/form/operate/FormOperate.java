// Stand-in for the host's form operation: the source of the operation events.
package kd.bos.form.operate;

public class FormOperate {
    private String operateKey;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
