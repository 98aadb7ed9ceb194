package uz.yt.eimzo.websocket.server.endpoint;

import javax.websocket.server.HandshakeRequest;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Keeps the handshake request in the endpoint config's user properties under "REQUEST", where
 * ServiceProviderEndpoint.onOpen takes it from.
 */
public class Config extends ServerEndpointConfig.Configurator {

    /**
     * Runs for each handshake. onOpen reads the request back under the same "REQUEST" key, so the
     * two keys must match.
     */
    @Override
    public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
        config.getUserProperties().put("REQUEST", request);
    }
}
