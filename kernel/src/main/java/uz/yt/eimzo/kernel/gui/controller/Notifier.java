package uz.yt.eimzo.kernel.gui.controller;

/**
 * Shows the user a short notice, such as a tray message.
 */
public interface Notifier {

    void send(String caption, String text, NotifyType type);
}
