/*
 * Runs JSON function calls on methods of a plugin subclass and gives subclasses dialogs for a key
 * password, an ID-card PIN and a card reader. The constructor reflects over the subclass once and
 * builds a FuncDef list. process parses a call, findFuncDef picks a matching FuncDef, the
 * arguments are checked, and the method is invoked. getApiDoc renders the same list as JSON text.
 * The password helpers keep a cached password and its expiry time in SessionData under two keys,
 * which getKeyPassword, savePasswordForMinutes and expirePassword all read or write.
 */
package uz.yt.eimzo.kernel.spi.plugin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Provider;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import uz.yt.eimzo.kernel.ContextProvider;
import uz.yt.eimzo.kernel.gui.controller.ChooseReaderController;
import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.gui.controller.NotifyType;
import uz.yt.eimzo.kernel.gui.controller.PINCodeFrameController;
import uz.yt.eimzo.kernel.gui.controller.PasswordFrameController;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.exception.FunctionException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFunctionCall;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;

public class AbstractPlugin implements Plugin {

    protected String name;
    protected String description;
    protected Provider provider;
    protected Notifier notifier;
    protected SessionManager sessionManager;

    private final Gson gson;
    /**
     * This initializer runs before the constructor body, so gson always uses this pattern; a
     * subclass that changes the field in its own constructor does so after gson exists.
     */
    protected String dateFormat = "yyyy.MM.dd HH:mm:ss";
    protected ContextProvider contextProvider;

    /**
     * One parameter of a function. By default it is named "p" plus its index, has an empty
     * description and is required; an Arg annotation replaces all three.
     */
    class ArgDef {

        String name;
        String description;
        boolean optional;

        public ArgDef(String name, String description, boolean optional) {
            this.name = name;
            this.description = description;
            this.optional = optional;
        }
    }

    /**
     * One callable function. The size of args is the exact argument count a call must supply,
     * because findFuncDef compares counts.
     */
    class FuncDef {

        String name;
        String version;
        String description;

        Method method;

        List<ArgDef> args;

        public FuncDef(String name, String version, String description, Method method) {
            this.name = name;
            this.version = version;
            this.description = description;
            this.method = method;
            this.args = new LinkedList<ArgDef>();
        }
    }

    /**
     * Filled only in the constructor, in the order getDeclaredMethods returns, which Java leaves
     * unspecified; findFuncDef takes the first match, so two methods with the same name, arity and
     * version are picked by that order.
     */
    private final List<FuncDef> funcDefs;

    public AbstractPlugin(String name, String description) {
        this.name = name;
        this.description = description;

        gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().setDateFormat(dateFormat).create();

        funcDefs = new LinkedList<FuncDef>();

        // getDeclaredMethods lists only methods the runtime class declares itself, so Func methods
        // inherited from an intermediate superclass are not registered.
        Method[] methods = this.getClass().getDeclaredMethods();

        for (Method method : methods) {
            // The return type must be exactly JsonResponse; a method declared to return a subtype
            // is skipped.
            if (method.getReturnType().equals(JsonResponse.class)) {
                if (method.isAnnotationPresent(Func.class)) {
                    Func func = method.getAnnotation(Func.class);

                    // An empty Func name falls back to the Java method name.
                    String funcName = func.name().isEmpty() ? method.getName() : func.name();
                    FuncDef funcDef = new FuncDef(funcName, func.version(), func.desc(), method);
                    funcDefs.add(funcDef);

                    Annotation[][] paramAnnots = method.getParameterAnnotations();
                    int paramIndex = 0;
                    for (Annotation[] annotations : paramAnnots) {
                        // For example, an unannotated third parameter gets the name "p2".
                        String argName = "p" + paramIndex;
                        String argDescription = "";

                        ArgDef arg = new ArgDef(argName, argDescription, false);

                        for (Annotation annotation : annotations) {
                            if (annotation.annotationType().equals(Arg.class)) {
                                argName = ((Arg) annotation).name();
                                argDescription = ((Arg) annotation).desc();
                                arg.name = argName;
                                arg.description = argDescription;
                                arg.optional = ((Arg) annotation).optional();
                            }
                        }

                        funcDef.args.add(arg);

                        paramIndex++;
                    }
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public void setNotifier(Notifier notifier) {
        this.notifier = notifier;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setContextProvider(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    /**
     * Returns null when the call names another plugin, has no function name, or matches nothing.
     * An empty plugin field matches any plugin, and a non-empty plugin version must equal the
     * call's own version string.
     */
    private FuncDef findFuncDef(JsonFunctionCall call) {
        String plugin = call.getPlugin() == null ? "" : call.getPlugin().trim();
        String pluginVersion = call.getPluginVersion() == null ? "" : call.getPluginVersion().trim();
        String callName = call.getName() == null ? "" : call.getName().trim();
        int argsCount = call.getArguments() == null ? 0 : call.getArguments().length;
        // Unlike the other fields, the version is not trimmed, so " 1" does not equal "1".
        String callVersion = call.getVersion() == null ? "" : call.getVersion();

        if (!plugin.isEmpty() && !plugin.equals(getName())) return null;
        if (!pluginVersion.isEmpty() && !pluginVersion.equals(callVersion)) return null;

        if (callName.isEmpty()) return null;

        for (FuncDef funcDef : funcDefs) {
            // The name and argument count must match exactly, so optional arguments still need a
            // slot in the array. An empty call version accepts any version; for example, a call to
            // "sign" with two arguments and no version takes the first two-parameter "sign" in the
            // list.
            if (funcDef.name.equals(callName) && argsCount == funcDef.args.size() && ((!callVersion.isEmpty() && callVersion.equals(funcDef.version)) || callVersion.isEmpty())) {
                return funcDef;
            }
        }

        return null;
    }

    /**
     * A null result means no function of this plugin fits the call. Errors from the reflective
     * call come back as JsonRuntimeException responses rather than being thrown.
     */
    public JsonResponse process(String json) throws FunctionException {
        JsonFunctionCall call = gson.fromJson(json, JsonFunctionCall.class);

        FuncDef funcDef = findFuncDef(call);
        if (funcDef == null) return null;

        try {
            // When the call has arguments, this is the same array that is passed to invoke, so a
            // null that the loop replaces with "" reaches the method. When there are none, the
            // matched function has zero parameters.
            String[] arguments = call.getArguments() == null ? new String[]{} : call.getArguments();

            for (int i = 0; i < arguments.length; i++) {
                // A null or blank argument is rejected only when its parameter is not optional;
                // an optional one is passed on as given, but null becomes an empty string, which
                // every function treats as "not given".
                if (arguments[i] == null || arguments[i].trim().isEmpty()) {
                    // Indexing is in range because findFuncDef already made the argument count
                    // equal to args.size().
                    if (!funcDef.args.get(i).optional)
                        return new JsonFailResponse("Обнаружен недействительный аргумент #" + i);
                    if (arguments[i] == null)
                        arguments[i] = "";
                }
            }

            // Every argument is passed as a String; a parameter of any other type makes invoke
            // throw IllegalArgumentException, handled below. The Object[] cast spreads the strings
            // as separate arguments.
            return (JsonResponse) funcDef.method.invoke(this, (Object[]) call.getArguments());
        } catch (IllegalAccessException e) {
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (IllegalArgumentException e) {
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (InvocationTargetException e) {
            // An exception thrown by the plugin method itself is reported by its own name and
            // message, not the wrapper's.
            return new JsonRuntimeException(e.getCause().getClass().getSimpleName(), e.getCause().getMessage());
        }
    }

    /**
     * Builds JSON-like text by hand and returns null when the description is blank. Each function
     * lists its name, version, description, arguments and plugin name. The optional flag is
     * written quoted, as "true" or "false".
     */
    public String getApiDoc() {
        if (description == null || description.trim().isEmpty()) return null;

        StringBuilder sb = new StringBuilder();
        sb.append("{").append("\n");
        sb.append("\t").append("\"").append("name").append("\"").append(": ").append("\"").append(this.name).append("\"").append(",").append("\n");
        sb.append("\t").append("\"").append("description").append("\"").append(": ").append("\"").append(this.description).append("\"");
        // With no functions, only name and description are written.
        if (!funcDefs.isEmpty()) {
            sb.append(",\n");
            sb.append("\t").append("\"").append("functions").append("\"").append(": ").append("[");

            Iterator<FuncDef> funcIterator = funcDefs.iterator();
            while (funcIterator.hasNext()) {
                FuncDef funcDef = funcIterator.next();
                sb.append("{").append("\n");
                sb.append("\t\t").append("\"").append("name").append("\"").append(": ").append("\"").append(funcDef.name).append("\"").append(",").append("\n");
                sb.append("\t\t").append("\"").append("version").append("\"").append(": ").append("\"").append(funcDef.version).append("\"").append(",").append("\t\n");
                sb.append("\t\t").append("\"").append("description").append("\"").append(": ").append("\"").append(funcDef.description).append("\"").append(",").append("\n");
                sb.append("\t\t").append("\"").append("arguments").append("\"").append(": ").append("[");

                if (!funcDef.args.isEmpty()) {
                    Iterator<ArgDef> argIterator = funcDef.args.iterator();
                    while (argIterator.hasNext()) {
                        ArgDef argDef = argIterator.next();
                        sb.append("{").append("\n");
                        sb.append("\t\t\t").append("\"").append("name").append("\"").append(" : ").append("\"").append(argDef.name).append("\"").append(",\n");
                        sb.append("\t\t\t").append("\"").append("optional").append("\"").append(" : ").append("\"").append(argDef.optional).append("\"").append(",\n");
                        sb.append("\t\t\t").append("\"").append("description").append("\"").append(" : ").append("\"").append(argDef.description).append("\"").append("\n");
                        // A comma goes between entries but not after the last one, as hasNext
                        // decides.
                        sb.append("\t\t").append("}").append(argIterator.hasNext() ? "," : "");
                    }
                    sb.append("]").append(",").append("\n");
                } else {
                    sb.append("]").append(",").append("\n");
                }

                sb.append("\t\t").append("\"").append("plugin").append("\"").append(": ").append("\"").append(this.name).append("\"").append("\n");
                sb.append("\t").append("}").append(funcIterator.hasNext() ? "," : "");
            }

            sb.append("]").append("\n");
        } else {
            sb.append("\n");
        }

        sb.append("}");

        return sb.toString();
    }

    /**
     * showCheckBox is passed allowSave, so the save choice appears only where the caller permits
     * caching.
     */
    protected PasswordFrameController.PasswordInfo getPassword(String title, String text, boolean showCheckBox) {
        PasswordFrameController controller = new PasswordFrameController();
        controller.setCheckBoxVisible(showCheckBox);
        controller.getPassword(title, text);
        return controller.getPasswordInfo();
    }

    /**
     * Epoch milliseconds n minutes from now; for example, 360 gives six hours ahead.
     */
    protected long getTimeAfterMinutes(int n) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MINUTE, n);
        return cal.getTime().getTime();
    }

    protected boolean isExpired(long time) {
        Date now = new Date();
        Date at = new Date(time);
        // Strictly after, so a time equal to now still counts as valid.
        return now.after(at);
    }

    /**
     * Returns the cached password unless an expiry is stored and has passed; a password saved
     * without an expiry key never expires here.
     */
    protected String getKeyPassword(SessionData sessionData) {
        if (sessionData == null) return null;

        if (sessionData.containsKey("$$PASSWORD")) {
            if (sessionData.containsKey("$$PASSWORD_EXPIRES_AT")) {
                Long time = (Long) sessionData.get("$$PASSWORD_EXPIRES_AT");
                if (isExpired(time)) return null;
            }
            return (String) sessionData.get("$$PASSWORD");
        }
        return null;
    }

    /**
     * sessionData must not be null. Both keys are removed so no stale expiry stays behind.
     */
    protected void expirePassword(SessionData sessionData) {
        sessionData.remove("$$PASSWORD");
        sessionData.remove("$$PASSWORD_EXPIRES_AT");
    }

    protected void savePasswordForMinutes(String password, int min, SessionData sessionData) {
        sessionData.put("$$PASSWORD", password);
        sessionData.put("$$PASSWORD_EXPIRES_AT", getTimeAfterMinutes(min));
    }

    /**
     * Without session data the dialog is always shown, nothing is cached, and the save option is
     * hidden.
     */
    protected String askKeyPassword(String title, String text) {
        return askKeyPassword(title, text, null, true, false);
    }

    /**
     * Uses a still-valid cached password and shows the dialog only when there is none.
     */
    protected String askKeyPassword(String title, String text, SessionData sessionData) {
        return askKeyPassword(title, text, sessionData, false, true);
    }

    protected String askKeyPassword(String title, String text, SessionData sessionData, boolean force) {
        return askKeyPassword(title, text, sessionData, force, true);
    }

    protected String askKeyPassword(String title, String text, SessionData sessionData, boolean force, boolean allowSave) {
        return askKeyPassword(title, text, sessionData, force, allowSave, null);
    }

    /**
     * Returns null when the dialog is cancelled. With session data, the entered password is cached
     * for 360 minutes if the save option was chosen, else for 1 minute.
     */
    private String showPasswordWindow(String title, String text, SessionData sessionData, boolean allowSave) {
        if (notifier != null)
            notifier.send("Пароль", "Введите пароль", NotifyType.WARNING);

        PasswordFrameController.PasswordInfo passwordInfo = getPassword(title, text, allowSave);

        if (!passwordInfo.isOk()) return null;

        String password = String.valueOf(passwordInfo.getPassword());

        if (sessionData != null) {
            if (passwordInfo.isSaveTemporary()) {
                savePasswordForMinutes(password, 360, sessionData);
            } else {
                savePasswordForMinutes(password, 1, sessionData);
            }
        }

        return password;
    }

    protected String askKeyPassword(String title, String text, SessionData sessionData, boolean force, boolean allowSave, PasswordHandler handler) {
        String password = getKeyPassword(sessionData);
        // force skips the cache and always asks, but the new entry is still cached through
        // showPasswordWindow.
        if (force || password == null)
            password = showPasswordWindow(title, text, sessionData, allowSave);

        // Without a handler the first answer is returned unchecked. With one, the dialog repeats
        // until the handler accepts the password or the user cancels, and a rejected cached
        // password also leads to the dialog.
        if (handler != null) {
            while (password != null && !handler.handle(password)) {
                password = showPasswordWindow(title, text, sessionData, allowSave);
            }
        }

        return password;
    }


    protected PINCodeFrameController.PINCodeInfo getPinCode() {
        PINCodeFrameController controller = new PINCodeFrameController();
        controller.getPINCode();
        return controller.getPINCodeInfo();
    }

    /**
     * Returns null when the PIN dialog is cancelled.
     */
    private PINCodeFrameController.PINCodeInfo showPINCodeWindow() {
        if (notifier != null)
            notifier.send("PIN-код", "Введите PIN-код", NotifyType.WARNING);

        PINCodeFrameController.PINCodeInfo pinCodeInfo = getPinCode();

        if (!pinCodeInfo.isOk()) return null;

        return pinCodeInfo;
    }

    /**
     * A failure of the silent attempt with a saved ID-card PIN. Once the PIN was accepted no PIN
     * dialog follows, and the page gets the error; before that an error box is shown and the PIN
     * dialog follows, so there is no answer yet (null).
     */
    protected JsonResponse savedPINCodeFailure(boolean pinCodeDialogFollows, Throwable t) {
        if (pinCodeDialogFollows) {
            JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        // Logged under the runtime class's logger, with the plugin name as the message.
        Logger.getLogger(getClass().getName()).log(Level.SEVERE, name, t);
        return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
    }

    /**
     * Repeats the PIN dialog until the handler accepts the reader and PIN pair. A cancel or an
     * empty PIN returns null. The handler is called every round, so it must not be null.
     */
    protected String askIDCardPINCode(PINCodeHandler handler) {
        PINCodeFrameController.PINCodeInfo pincodeInfo = null;
        String pincode = null;
        do {
            pincodeInfo = showPINCodeWindow();
            if (pincodeInfo == null) return null;
            if (pincodeInfo.getPincode() == null || pincodeInfo.getPincode().length == 0) return null;
            pincode = new String(pincodeInfo.getPincode());
        } while (!handler.handle(pincodeInfo.getReaderName(), pincode));

        return pincode;
    }

    protected String getReaderName() {
        ChooseReaderController controller = new ChooseReaderController();
        controller.chooseReader();
        return controller.getReaderName();
    }

    private String showChooseReaderWindow() {
        if (notifier != null)
            notifier.send("Считыватель ID-кард", "Выберите считыватель ID-кард", NotifyType.WARNING);

        return getReaderName();
    }

    /**
     * Shows a warning through the notifier, when set, then the reader selection dialog, and
     * returns the chosen reader name.
     */
    protected String chooseReader() {
        return showChooseReaderWindow();
    }

    /**
     * Returning false makes askKeyPassword show the password dialog again; returning true ends the
     * loop with that password.
     */
    public static interface PasswordHandler {

        public boolean handle(String password);

    }

    /**
     * Checks a reader name and PIN; false makes askIDCardPINCode ask again.
     */
    public static interface PINCodeHandler {

        public boolean handle(String reader, String pincode);

    }
}
