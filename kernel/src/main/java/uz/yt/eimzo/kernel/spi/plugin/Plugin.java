/*
 * Contract a host uses to drive a plugin: it injects the provider, notifier, session manager and
 * context, then passes JSON calls to process and reads getApiDoc. AbstractPlugin implements it
 * with reflection.
 */
package uz.yt.eimzo.kernel.spi.plugin;

import java.security.Provider;

import uz.yt.eimzo.kernel.ContextProvider;
import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.spi.plugin.exception.FunctionException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;

public interface Plugin {

    String getName();

    String getDescription();

    void setProvider(Provider provider);

    void setNotifier(Notifier notifier);

    void setSessionManager(SessionManager sessionManager);

    void setContextProvider(ContextProvider contextProvider);

    JsonResponse process(String json) throws FunctionException;

    String getApiDoc();

}
