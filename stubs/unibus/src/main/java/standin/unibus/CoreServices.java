/*
 * Replacement of the appliance's core services behind the UniBus daemon, at the bus names and
 * paths the CADK's Manager classes call: weaver (languages, the default language and its change
 * signal; the user manager and process service paths), webconfig (pages, widgets, links,
 * templates, validators; it sends widget requests and validator calls to the add-ons), the base
 * services and ftpservice, sysinfo (from /proc and /sys), licensemgr (always refuses: 0),
 * messageservice and syslogger (both print what they get and keep it in log()).
 */
package standin.unibus;

import com.ibm.lf.cadk.core.HeartbeatStatus;
import com.ibm.lf.cadk.core.LanguageTypeParams;
import com.ibm.lf.cadk.core.ListLanguageParams;
import com.ibm.lf.cadk.log.GlobalMessageParams;
import com.ibm.lf.cadk.log.UserMessageParams;
import com.ibm.lf.cadk.ui.AddTransTemplateParams;
import com.ibm.lf.cadk.ui.KeyValuePair;
import com.ibm.lf.cadk.ui.Language;
import com.ibm.lf.cadk.ui.RegisterLinkNoTransParams;
import com.ibm.lf.cadk.ui.RegisterLinkParams;
import com.ibm.lf.cadk.ui.RegisterPageParams;
import com.ibm.lf.cadk.ui.RegisterValidatorParams;
import com.ibm.lf.cadk.ui.RegisterWidgetParams;
import com.ibm.lf.cadk.ui.TranslatedString;
import com.ibm.lf.cadk.ui.UnRegisterLinkParams;
import com.ibm.lf.cadk.ui.UnRegisterParams;
import com.ibm.lf.cadk.ui.UnRegisterValidatorParams;
import com.ibm.lf.cadk.ui.ValidationResult;
import com.ibm.lf.cadk.ui.WidgetRequestParams;
import com.ibm.lf.cadk.unibus.InErrorMessage;
import com.ibm.lf.cadk.unibus.InMethodCallMessage;
import com.ibm.lf.cadk.unibus.InSignalMessage;
import com.ibm.lf.cadk.unibus.IncomingMessage;
import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;
import com.ibm.lf.cadk.unibus.UInt32;
import com.ibm.lf.cadk.unibus.UInt64;
import com.ibm.lf.cadk.unibus.UniBusException;
import com.ibm.lf.cadk.users.AttributeParam;
import com.ibm.lf.cadk.users.CreateUserParams;
import com.ibm.lf.cadk.users.RenameUserParams;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CoreServices {

    static final String PREFIX = "com.ibm.lfcore.";
    static final String WEAVER = "com.ibm.lfcore.weaver";
    static final String WEBCONFIG = "com.ibm.lfcore.webconfig";
    static final String USERMANAGER = "com.ibm.lfcore.usermanager";
    static final String USER_ERROR = "com.ibm.lfcore.usermanager.somegenericerrorname";
    static final String INVALID = "org.freedesktop.DBus.Error.InvalidArgs";

    private final UniBusDaemon bus;
    private String language = Language.ENGLISH.toString();
    /** Users and groups with their attributes; a group has a non-blank "groups" attribute. */
    private final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
    /** webconfig's registrations, by "<addon>/<name>". */
    private final Map<String, Object> pages = new LinkedHashMap<String, Object>();
    private final Map<String, RegisterWidgetParams> widgets = new LinkedHashMap<String, RegisterWidgetParams>();
    private final Map<String, String> templates = new LinkedHashMap<String, String>();
    private final Map<String, Object> links = new LinkedHashMap<String, Object>();
    private final Map<String, String> enabledPages = new LinkedHashMap<String, String>();
    private final Map<String, RegisterValidatorParams> validators = new LinkedHashMap<String, RegisterValidatorParams>();
    /** Base service setting (0 disabled, 1 trusted host, 2 enabled), restarts and FTP settings. */
    private final Map<String, Integer> settings = new LinkedHashMap<String, Integer>();
    /** Last heartbeat of each add-on, by add-on id. */
    private final Map<String, HeartbeatStatus> heartbeats = new LinkedHashMap<String, HeartbeatStatus>();
    private final List<String> log = new CopyOnWriteArrayList<String>();

    CoreServices(UniBusDaemon bus) {
        this.bus = bus;
    }

    /** Notices, broadcasts, syslog lines and service events, in order. */
    public List<String> log() {
        return log;
    }

    private void log(String line) {
        log.add(line);
        System.out.println(line);
    }

    private static final class ServiceError extends Exception {
        final String name;

        ServiceError(String name, String text) {
            super(text);
            this.name = name;
        }
    }

    void call(String sender, InMethodCallMessage m, boolean noReply) throws Exception {
        String service = m.getDestination().substring(PREFIX.length());
        try {
            Serializable answer = handle(sender, m);
            if (!noReply) {
                bus.reply(sender, m, m.getDestination(), answer);
            }
        } catch (ServiceError e) {
            if (!noReply) {
                bus.error(sender, m, m.getDestination(), e.name, e.getMessage());
            }
        } catch (UniBusException e) {
            if (!noReply) {
                bus.error(sender, m, m.getDestination(), INVALID, service + ": " + e.getMessage());
            }
        }
    }

    private Serializable handle(String sender, InMethodCallMessage m) throws Exception {
        String path = m.getPath().toString();
        String member = m.getMember();
        String sig = m.getSignature() == null ? "" : m.getSignature().toString();
        synchronized (this) {
            switch (path) {
            case "/com/ibm/lfcore/weaver":
                if (member.equals("ListLanguages")) {
                    m.getBody(new ListLanguageParams());
                    List<LanguageTypeParams> list = new LinkedList<LanguageTypeParams>();
                    for (Language l : Language.values()) {
                        list.add(new LanguageTypeParams(l.toString(), l.name(), l.toString().equals(language)));
                    }
                    return (Serializable) list;
                } else if (member.equals("GetDefaultSystemLangauge")) {
                    return language;
                }
                break;
            case "/com/ibm/lfcore/usermanager":
                return users(member, sig, m);
            case "/com/ibm/lfcore/procsvc":
                if (member.equals("GetAllAddonStatus")) {
                    Entries all = new Entries();
                    for (Map.Entry<String, HeartbeatStatus> e : heartbeats.entrySet()) {
                        all.entries.add(new Entry(e.getKey(), e.getKey(), e.getValue()));
                    }
                    return all;
                }
                break;
            case "/com/ibm/lfcore/webconfig":
                return webconfig(sender, member, sig, m);
            case "/com/ibm/lfcore/sysinfo":
                if (member.equals("GetHardwareModel")) {
                    Hardware h = new Hardware(read("/sys/class/dmi/id/sys_vendor"), read("/sys/class/dmi/id/product_name"),
                            read("/sys/class/dmi/id/product_version"), read("/sys/class/dmi/id/product_serial"));
                    if ((h.vendor + h.product + h.model + h.serial).isEmpty()) {
                        // no DMI (e.g. ARM boards, some virtual machines): the device tree's model and /proc/cpuinfo
                        String board = read("/proc/device-tree/model");
                        String model = cpuinfo("Model");
                        h = new Hardware(cpuinfo("vendor_id"), board.isEmpty() ? cpuinfo("Hardware") : board,
                                model.isEmpty() ? cpuinfo("model name") : model, cpuinfo("Serial"));
                    }
                    return h;
                } else if (member.equals("GetCPUMemory")) {
                    String model = "";
                    long cores = 0;
                    for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"))) {
                        if (line.startsWith("processor")) {
                            cores++;
                        } else if (line.startsWith("model name") && model.isEmpty()) {
                            model = line.substring(line.indexOf(':') + 1).trim();
                        }
                    }
                    long kb = 0;
                    for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
                        if (line.startsWith("MemTotal:")) {
                            kb = Long.parseLong(line.replaceAll("[^0-9]", ""));
                        }
                    }
                    return new CpuMemory(model, cores, kb * 1024);
                }
                break;
            case "/com/ibm/lfcore/licensemgr":
                if (member.equals("GetVersionOneValue") || member.equals("GetVersionTwoValue")) {
                    // the licence manager refuses every add-on and key
                    return Integer.valueOf(0);
                }
                break;
            case "/com/ibm/lfcore/messageservice":
                if (member.equals("UserMessage")) {
                    UserMessageParams p = (UserMessageParams) m.getBody(new UserMessageParams());
                    log("notice to " + m.getContextId() + " [" + m.getLanguage() + "] " + p.getApplication()
                            + " level " + p.getLevel() + ": " + p.getMessage() + " " + p.getLink());
                    return null;
                } else if (member.equals("BroadcastMessages")) {
                    List<GlobalMessageParams> template = new LinkedList<GlobalMessageParams>();
                    template.add(new GlobalMessageParams());
                    for (Object o : (List<?>) m.getBody((Serializable) template)) {
                        GlobalMessageParams p = (GlobalMessageParams) o;
                        log("broadcast [" + p.getLanguage() + "] " + p.getApplication() + " level " + p.getLevel()
                                + ": " + p.getMessage() + " " + p.getLink());
                    }
                    return null;
                }
                break;
            case "/com/ibm/lfcore/syslogger":
                if (member.equals("Write")) {
                    Syslog p = (Syslog) m.getBody(new Syslog());
                    log("syslog " + p.name + " level " + p.level + ": " + p.message);
                    return null;
                }
                break;
            default:
                return service(path, member, m);
            }
        }
        throw new ServiceError("org.freedesktop.DBus.Error.UnknownMethod", "No method " + member + " at " + path);
    }

    private static String read(String file) {
        try {
            return new String(Files.readAllBytes(Paths.get(file))).trim();
        } catch (IOException e) {
            return "";
        }
    }

    /** The value of the first /proc/cpuinfo line named field, or "". */
    private static String cpuinfo(String field) {
        for (String line : read("/proc/cpuinfo").split("\n")) {
            if (line.indexOf(':') > 0 && line.substring(0, line.indexOf(':')).trim().equals(field)) {
                return line.substring(line.indexOf(':') + 1).trim();
            }
        }
        return "";
    }

    /** The base service calls, at any service's path; ftpservice adds its settings. */
    private Serializable service(String path, String member, InMethodCallMessage m) throws Exception {
        if (member.startsWith("Get") && settings.containsKey(path + member.substring(3))) {
            return settings.get(path + member.substring(3));
        }
        switch (member) {
        case "GetEnabledAndUntrusted":
            return settings.getOrDefault(path + "EnabledAndUntrusted", 2);
        case "EnableService":
            int setting = (Integer) m.getBody(Integer.valueOf(0));
            if (setting < 0 || setting > 2) {
                throw new ServiceError(INVALID, "No service setting " + setting);
            }
            settings.put(path + "EnabledAndUntrusted", setting);
            log("service " + path + " setting " + setting);
            return null;
        case "DisableService":
            settings.put(path + "EnabledAndUntrusted", 0);
            log("service " + path + " disabled");
            return null;
        case "RestartService":
            settings.merge(path + "Restarts", 1, Integer::sum);
            log("service " + path + " restarted");
            return null;
        case "GetAnonymousEnabled":
        case "GetAnonymousUploadEnabled":
            return Integer.valueOf(0);
        case "GetMaxClients":
            return Integer.valueOf(10);
        case "SetAnonymousEnabled":
        case "SetAnonymousUploadEnabled":
        case "SetMaxClients":
            if (path.equals("/com/ibm/lfcore/ftpservice")) {
                settings.put(path + member.substring(3), (Integer) m.getBody(Integer.valueOf(0)));
                return null;
            }
        }
        throw new ServiceError("org.freedesktop.DBus.Error.UnknownMethod", "No method " + member + " at " + path);
    }

    private Serializable users(String member, String sig, InMethodCallMessage m) throws Exception {
        switch (member) {
        case "CreateUser": {
            CreateUserParams p = sig.equals("s") ? new CreateUserParams((String) m.getBody(new String()), new LinkedList<AttributeParam>())
                    : (CreateUserParams) m.getBody(new CreateUserParams());
            if (p.getUserName().trim().isEmpty() || users.containsKey(p.getUserName())) {
                throw new ServiceError(USER_ERROR, "User '" + p.getUserName() + "' exists or is no name");
            }
            Map<String, String> attrs = new LinkedHashMap<String, String>();
            for (AttributeParam a : p.getAttributes()) {
                attrs.put(a.getAttribute(), a.getValue());
            }
            users.put(p.getUserName(), attrs);
            bus.signal(USERS_PATH, USERMANAGER, "UserCreated", new UserAttributes(p.getUserName(), attrs), WEAVER);
            return null;
        }
        case "UpdateUserInfo": {
            CreateUserParams p = (CreateUserParams) m.getBody(new CreateUserParams());
            Map<String, String> changed = new LinkedHashMap<String, String>();
            for (AttributeParam a : p.getAttributes()) {
                changed.put(a.getAttribute(), a.getValue());
            }
            user(p.getUserName()).putAll(changed);
            bus.signal(USERS_PATH, USERMANAGER, "UserUpdated", new UserAttributes(p.getUserName(), changed), WEAVER);
            return null;
        }
        case "RenameUser": {
            RenameUserParams p = (RenameUserParams) m.getBody(new RenameUserParams());
            Map<String, String> attrs = user(p.getOldName());
            if (p.getNewName().trim().isEmpty() || users.containsKey(p.getNewName())) {
                throw new ServiceError(USER_ERROR, "User '" + p.getNewName() + "' exists or is no name");
            }
            users.remove(p.getOldName());
            users.put(p.getNewName(), attrs);
            for (Map<String, String> a : users.values()) {
                a.computeIfPresent("groups", (k, v) -> v.replaceAll("(?<!\\S)" + Pattern.quote(p.getOldName()) + "(?!\\S)",
                        Matcher.quoteReplacement(p.getNewName())));
            }
            bus.signal(USERS_PATH, USERMANAGER, "UserRenamed", p, WEAVER);
            return null;
        }
        case "DeleteUser": {
            String name = (String) m.getBody(new String());
            Map<String, String> attrs = user(name);
            users.remove(name);
            bus.signal(USERS_PATH, USERMANAGER, "UserDeleted", new UserAttributes(name, attrs), WEAVER);
            return null;
        }
        case "ListUsers":
        case "ListGroups": {
            Names list = new Names();
            for (Map.Entry<String, Map<String, String>> e : users.entrySet()) {
                boolean group = !e.getValue().getOrDefault("groups", "").trim().isEmpty();
                if (group == member.equals("ListGroups")) {
                    list.names.add(e.getKey());
                }
            }
            return list;
        }
        case "GetUserInfo": {
            AttributeList list = new AttributeList();
            list.attrs = new UserAttributes("", user((String) m.getBody(new String()))).attrs;
            return list;
        }
        }
        throw new ServiceError("org.freedesktop.DBus.Error.UnknownMethod", "No method " + member);
    }

    private Map<String, String> user(String name) throws ServiceError {
        Map<String, String> attrs = users.get(name);
        if (attrs == null) {
            throw new ServiceError(USER_ERROR, "No user '" + name + "'");
        }
        return attrs;
    }

    private Serializable webconfig(String sender, String member, String sig, InMethodCallMessage m) throws Exception {
        switch (member) {
        case "RegisterPage": {
            RegisterPageParams p = (RegisterPageParams) m.getBody(new RegisterPageParams());
            pages.put(p.getAddon() + "/" + p.getPage(), p);
            log("page " + p.getAddon() + "/" + p.getPage() + " with " + p.getWidgets().size() + " widget(s)");
            return null;
        }
        case "UnregisterPage":
            return remove(pages, (UnRegisterParams) m.getBody(new UnRegisterParams()), "page");
        case "RegisterWidget": {
            RegisterWidgetParams p = (RegisterWidgetParams) m.getBody(new RegisterWidgetParams());
            widgets.put(p.getAddon() + "/" + p.getWidgetName(), p);
            log("widget " + p.getAddon() + "/" + p.getWidgetName() + " served by " + p.getConnectionName() + " "
                    + p.getFunctionName());
            return null;
        }
        case "UnregisterWidget":
            return remove(widgets, (UnRegisterParams) m.getBody(new UnRegisterParams()), "widget");
        case "AddTranslatedTemplate": {
            AddTransTemplateParams p = (AddTransTemplateParams) m.getBody(new AddTransTemplateParams());
            if (!widgets.containsKey(p.getAddonName() + "/" + p.getWidgetName())) {
                throw new ServiceError(INVALID, "No widget " + p.getWidgetName());
            }
            templates.put(p.getAddonName() + "/" + p.getWidgetName() + "/" + p.getLanguage(), p.getTemplate());
            return null;
        }
        case "RegisterLink":
            if (sig.equals("siss")) {
                RegisterLinkNoTransParams p = (RegisterLinkNoTransParams) m.getBody(new RegisterLinkNoTransParams());
                links.put(p.getAddonName() + "/" + p.getPosition(), p);
                log("link " + p.getPosition() + " " + p.getTitle() + " -> " + p.getURL());
            } else {
                RegisterLinkParams p = (RegisterLinkParams) m.getBody(
                        new RegisterLinkParams("", 0, "", "", new LinkedList<TranslatedString>()));
                links.put(p.getAddonName() + "/" + p.getPosition(), p);
                log("link " + p.getPosition() + " " + p.getTitle() + " -> " + p.getUrl() + " in "
                        + p.getLanguages().size() + " language(s)");
            }
            return null;
        case "UnregisterLink": {
            UnRegisterLinkParams p = (UnRegisterLinkParams) m.getBody(new UnRegisterLinkParams());
            if (links.remove(p.getAddon() + "/" + p.getPosition()) == null) {
                throw new ServiceError(INVALID, "No link at " + p.getPosition());
            }
            return null;
        }
        case "SetEnabledPages":
            enabledPages.put(sender, (String) m.getBody(new String()));
            return null;
        case "RegisterValidator": {
            RegisterValidatorParams p = (RegisterValidatorParams) m.getBody(new RegisterValidatorParams());
            validators.put(p.getAddon() + "/" + p.getValidator(), p);
            return null;
        }
        case "UnregisterValidator": {
            UnRegisterValidatorParams p = (UnRegisterValidatorParams) m.getBody(new UnRegisterValidatorParams());
            if (validators.remove(p.getAddon() + "/" + p.getValidator()) == null) {
                throw new ServiceError(INVALID, "No validator " + p.getValidator());
            }
            return null;
        }
        }
        throw new ServiceError("org.freedesktop.DBus.Error.UnknownMethod", "No method " + member);
    }

    private Serializable remove(Map<String, ?> map, UnRegisterParams p, String what) throws ServiceError {
        if (map.remove(p.getAddonName() + "/" + p.getObjectId()) == null) {
            throw new ServiceError(INVALID, "No " + what + " " + p.getObjectId());
        }
        return null;
    }

    /** Whether webconfig holds the add-on's page, widget, link (by position) or validator. */
    public synchronized boolean isRegistered(String kind, String addon, String name) {
        Map<String, ?> map = kind.equals("page") ? pages : kind.equals("widget") ? widgets
                : kind.equals("link") ? links : validators;
        return map.containsKey(addon + "/" + name);
    }

    /** Asks the add-on serving the widget for its data; pairs are key=value. */
    public String widgetRequest(String widget, String... pairs) throws Exception {
        RegisterWidgetParams w = null;
        synchronized (this) {
            for (RegisterWidgetParams p : widgets.values()) {
                if (p.getWidgetName().equals(widget)) {
                    w = p;
                }
            }
        }
        if (w == null) {
            throw new IOException("No widget " + widget);
        }
        List<KeyValuePair> params = new LinkedList<KeyValuePair>();
        for (String pair : pairs) {
            String[] kv = pair.split("=", 2);
            params.add(new KeyValuePair(kv[0], kv.length > 1 ? kv[1] : ""));
        }
        IncomingMessage r = bus.call(WEBCONFIG, w.getConnectionName(), w.getObjectPath(), w.getInterface(),
                w.getFunctionName(), new WidgetRequestParams(params), language, null);
        return (String) answer(r, new String());
    }

    /** Calls the add-on's validator for a field value; the result as valid/message/suggestion. */
    public String validate(String addon, String validator, String field, String value) throws Exception {
        RegisterValidatorParams v;
        synchronized (this) {
            v = validators.get(addon + "/" + validator);
        }
        if (v == null) {
            throw new IOException("No validator " + addon + "/" + validator);
        }
        IncomingMessage r = bus.call(WEBCONFIG, v.getConnection(), v.getPath(), v.getInterface(), v.getFunction(),
                new Validation(addon + "." + validator, field, value), language, "webconfig");
        ValidationResult result = (ValidationResult) answer(r, new ValidationResult());
        return result.getValid() + "/" + result.getMessage() + "/" + result.getSuggestedValue();
    }

    private static Serializable answer(IncomingMessage r, Serializable template) throws Exception {
        if (r instanceof InErrorMessage) {
            throw new IOException(((InErrorMessage) r).getErrorName() + ": " + r.getBody(new String()));
        }
        return r.getBody(template);
    }

    /** weaver: a new default language, announced with DefaultLanguageChanged. */
    public void setDefaultLanguage(String code) throws Exception {
        synchronized (this) {
            language = code;
        }
        bus.signal("/com/ibm/lfcore/weaver", WEAVER, "DefaultLanguageChanged", code, WEAVER);
    }

    /** Heartbeats are kept for the process service's add-on status. */
    void signal(InSignalMessage s) {
        if ("heartbeat.status".equals(s.getInterface()) && "HeartbeatStatus".equals(s.getMember())) {
            try {
                HeartbeatStatus hbs = (HeartbeatStatus) s.getBody(new HeartbeatStatus());
                String path = s.getPath().toString();
                synchronized (this) {
                    heartbeats.put(path.substring(path.lastIndexOf('/') + 1), hbs);
                }
            } catch (UniBusException e) {
                log("heartbeat with a wrong body from " + s.getPath());
            }
        }
    }

    static final String USERS_PATH = "/com/ibm/lfcore/usermanager";

    // The wire forms of answers whose CADK classes have no public way to fill them.

    @ParamList
    public static class UserAttributes implements Serializable {
        @StructField(position = 1)
        String name;
        @StructField(position = 2)
        LinkedList<Attribute> attrs = new LinkedList<Attribute>();

        public UserAttributes() {
        }

        UserAttributes(String name, Map<String, String> attrs) {
            this.name = name;
            for (Map.Entry<String, String> e : attrs.entrySet()) {
                Attribute a = new Attribute();
                a.name = e.getKey();
                a.value = e.getValue();
                this.attrs.add(a);
            }
        }
    }

    @ParamList
    public static class AttributeList implements Serializable {
        @StructField(position = 1)
        LinkedList<Attribute> attrs;
    }

    public static class Attribute implements Serializable {
        @StructField(position = 1)
        String name;
        @StructField(position = 2)
        String value;
    }

    @ParamList
    public static class Names implements Serializable {
        @StructField(position = 1)
        LinkedList<String> names = new LinkedList<String>();
    }

    @ParamList
    public static class Entries implements Serializable {
        @StructField(position = 1)
        LinkedList<Entry> entries = new LinkedList<Entry>();
    }

    public static class Entry implements Serializable {
        @StructField(position = 1)
        String id;
        @StructField(position = 2)
        String name;
        @StructField(position = 3)
        HeartbeatStatus hbs;

        public Entry() {
        }

        Entry(String id, String name, HeartbeatStatus hbs) {
            this.id = id;
            this.name = name;
            this.hbs = hbs;
        }
    }

    @ParamList
    public static class Hardware implements Serializable {
        @StructField(position = 1)
        String vendor;
        @StructField(position = 2)
        String product;
        @StructField(position = 3)
        String model;
        @StructField(position = 4)
        String serial;

        Hardware(String vendor, String product, String model, String serial) {
            this.vendor = vendor;
            this.product = product;
            this.model = model;
            this.serial = serial;
        }
    }

    @ParamList
    public static class CpuMemory implements Serializable {
        @StructField(position = 1)
        String model;
        @StructField(position = 2)
        UInt32 cores;
        @StructField(position = 3)
        UInt64 memory;

        CpuMemory(String model, long cores, long memory) {
            this.model = model;
            this.cores = new UInt32(cores);
            this.memory = new UInt64(BigInteger.valueOf(memory));
        }
    }

    @ParamList
    public static class Syslog implements Serializable {
        @StructField(position = 1)
        String name;
        @StructField(position = 2)
        Integer level;
        @StructField(position = 3)
        String message;
    }

    @ParamList
    public static class Validation implements Serializable {
        @StructField(position = 1)
        String validator;
        @StructField(position = 2)
        String field;
        @StructField(position = 3)
        String value;

        Validation(String validator, String field, String value) {
            this.validator = validator;
            this.field = field;
            this.value = value;
        }
    }
}
