// Stand-in for the host's form show types.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewTabPage, InContainer, InCurrentForm, NonModal, Floating
}
