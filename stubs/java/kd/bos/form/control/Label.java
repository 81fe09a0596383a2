// Stand-in for the host's label.
package kd.bos.form.control;

public class Label extends Control {
}
