// Stand-in for the host's button.
package kd.bos.form.control;

public class Button extends Control {
}
