/*
 * Stand-in for the maker's ID-card applet library (uz.yt.idcard), which can't be had here.
 */
package uz.yt.idcard.applet.dto;

public class AppletStateInfo {

    private final State state;
    private final PINInfo userPIN;

    public AppletStateInfo(State state, PINInfo userPIN) {
        this.state = state;
        this.userPIN = userPIN;
    }

    public State getState() {
        return state;
    }

    public PINInfo getUserPIN() {
        return userPIN;
    }
}
