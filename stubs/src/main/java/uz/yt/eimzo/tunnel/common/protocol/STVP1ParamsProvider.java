/*
 * Stand-in for the maker's tunnel library, which can't be had here. Its protocol is the
 * stand-in's own (see STPV1Protocol): it talks only to the stand-in TunnelServer.
 */
package uz.yt.eimzo.tunnel.common.protocol;

import uz.yt.eimzo.tunnel.common.Context;

public interface STVP1ParamsProvider {

    /** This side's parameters; peerParams is null when this side speaks first. */
    STPV1Params get(Context context, STPV1Params peerParams) throws Exception;
}
