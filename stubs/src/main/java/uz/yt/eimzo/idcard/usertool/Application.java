/*
 * Stand-in for the separate ID-card user tool that the tray menu opens; that program can't be had
 * here, so this one only says so.
 */
package uz.yt.eimzo.idcard.usertool;

import javax.swing.JOptionPane;

public class Application {

    public static boolean fixWin8IssueEnabled;

    public static void main(String[] args) {
        JOptionPane.showMessageDialog(null, "Инструмент пользователя ID-карты в этой сборке недоступен.",
                "ID-card", JOptionPane.INFORMATION_MESSAGE);
    }
}
