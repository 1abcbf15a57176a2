// Stand-in for the host platform's page show types (not rebuilt).
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewTabPage, InContainer, InCurrentForm, NonModal, Floating, NewWindow, IFrame
}
