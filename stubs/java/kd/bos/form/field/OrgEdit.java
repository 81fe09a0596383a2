// Stand-in for the host's org field editor.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
