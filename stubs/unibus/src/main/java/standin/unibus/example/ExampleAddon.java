/*
 * Example add-on (README), run against the UniBus replacement: it starts the CADK with
 * CoreDataFactory.initDataFactory(name, host, port, workspace), uses each service and prints what
 * each returned. It then keeps serving its widget, validator and function "greet"; given the name
 * of a running add-on as a fourth argument, it instead calls that add-on's "greet" and ends.
 * java -Djavax.net.ssl.trustStore=<workspace>/unibus-trust.jks -cp ... standin.unibus.example.ExampleAddon
 *      <name> <port> <workspace> [other-addon]
 */
package standin.unibus.example;

import com.ibm.lf.cadk.core.CoreDataFactory;
import com.ibm.lf.cadk.core.DefaultLanguageChanged;
import com.ibm.lf.cadk.core.HeartbeatReceived;
import com.ibm.lf.cadk.core.HeartbeatStatus;
import com.ibm.lf.cadk.core.ReconnectEvent;
import com.ibm.lf.cadk.core.ServiceSetting;
import com.ibm.lf.cadk.core.StatusMessage;
import com.ibm.lf.cadk.crosscomm.FunctionDispatcher;
import com.ibm.lf.cadk.crosscomm.FunctionRequestHandler;
import com.ibm.lf.cadk.ftp.FTPService;
import com.ibm.lf.cadk.log.UserNoticeService;
import com.ibm.lf.cadk.sysinfo.AddonStatusEntry;
import com.ibm.lf.cadk.sysinfo.SystemInfoService;
import com.ibm.lf.cadk.sysinfo.SystemInfoServiceImpl;
import com.ibm.lf.cadk.ui.KeyValuePair;
import com.ibm.lf.cadk.ui.Language;
import com.ibm.lf.cadk.ui.TranslatedString;
import com.ibm.lf.cadk.ui.UIManager;
import com.ibm.lf.cadk.ui.ValidationInput;
import com.ibm.lf.cadk.ui.ValidationResult;
import com.ibm.lf.cadk.ui.Validator;
import com.ibm.lf.cadk.ui.WidgetRequestHandler;
import com.ibm.lf.cadk.users.AttributeType;
import com.ibm.lf.cadk.users.Group;
import com.ibm.lf.cadk.users.User;
import com.ibm.lf.cadk.users.UserCreatedEvent;
import com.ibm.lf.cadk.users.UserDeletedEvent;
import com.ibm.lf.cadk.users.UserManager;
import com.ibm.lf.cadk.users.UserManagerImpl;
import com.ibm.lf.cadk.users.UserRenamedEvent;
import com.ibm.lf.cadk.users.UserUpdatedEvent;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ExampleAddon {

    public static void main(String[] args) throws Exception {
        final String name = args[0];
        Logger.getLogger("com.ibm.lf.cadk").setLevel(Level.WARNING);
        CoreDataFactory.initDataFactory(name, "127.0.0.1", Integer.parseInt(args[1]), args[2]);

        // C1 init, default language and its event, reconnect
        System.out.println("C1 default language: " + CoreDataFactory.getDefaultSystemLanguage());
        CoreDataFactory.registerEvent(new DefaultLanguageChanged(),
                e -> System.out.println("C1 default language changed: " + ((DefaultLanguageChanged) e).getDefaultLanguage()));
        CoreDataFactory.registerEvent(new ReconnectEvent(), e -> System.out.println("C1 reconnected"));

        // C2 UI: widget, template, page, link, validator
        UIManager ui = CoreDataFactory.getUIManager();
        ui.registerWidget(name + "_status", new WidgetRequestHandler() {
            public String getFunctionName() {
                return name + "_status_data";
            }

            public String handleRequest(List<KeyValuePair> parameters) {
                StringBuilder sb = new StringBuilder("{\"addon\":\"" + name + "\"");
                for (KeyValuePair p : parameters) {
                    sb.append(",\"").append(p.getKey()).append("\":\"").append(p.getValue()).append('"');
                }
                return sb.append('}').toString();
            }
        }, "{\"type\":\"status\"}");
        ui.addTranslatedTemplate(name + "_status", Language.GERMAN.toString(), "{\"type\":\"status\",\"title\":\"Zustand\"}");
        ui.registerPage(name + "_page", Arrays.asList(name + "_status"));
        ui.registerLink(1, "/" + name, name + " settings",
                Arrays.asList(new TranslatedString(Language.GERMAN, name + " Einstellungen")));
        ui.setEnabledLinks(name + "_page");
        ui.registerInputValidator(new Validator(name + "_port") {
            public ValidationResult function(ValidationInput in) {
                boolean ok = in.getValue().matches("[0-9]{1,5}") && Integer.parseInt(in.getValue()) <= 65535;
                return new ValidationResult(ok, ok ? "" : "not a port", ok ? in.getValue() : "8080");
            }
        });
        System.out.println("C2 registered widget " + name + "_status, page " + name + "_page, link 1, validator " + name + "_port");

        // C3 users and groups, with their events
        CoreDataFactory.registerEvent(new UserCreatedEvent(), e -> System.out.println("C3 event: created " + ((UserCreatedEvent) e).getUsername()));
        CoreDataFactory.registerEvent(new UserUpdatedEvent(), e -> System.out.println("C3 event: updated " + ((UserUpdatedEvent) e).getUsername()));
        CoreDataFactory.registerEvent(new UserRenamedEvent(), e -> System.out.println("C3 event: renamed to " + ((UserRenamedEvent) e).getNewName()));
        CoreDataFactory.registerEvent(new UserDeletedEvent(), e -> System.out.println("C3 event: deleted " + ((UserDeletedEvent) e).getUsername()));
        UserManager users = CoreDataFactory.getUserManager();
        User user = users.createUser(name + "_ann", Collections.singletonMap(AttributeType.FULLNAME, "Ann Example"));
        user.setAttribute(AttributeType.TITLE, "Tester");
        Group group = users.createGroup(name + "_staff");
        group.setMembers(Arrays.asList(user));
        ((UserManagerImpl) users).renameUser(name + "_ann", name + "_anne");
        System.out.println("C3 users: " + users.listUsers() + ", groups: " + users.listGroups()
                + ", members of " + group + ": " + users.getGroup(name + "_staff").getMembers()
                + ", attributes: " + users.getUser(name + "_anne").getAllAttributes());
        users.deleteUser(name + "_anne");

        // C4 FTP settings and the base service
        FTPService ftp = CoreDataFactory.getFTPService();
        ftp.setMaxUsers(5);
        ftp.setAnonymousAccess(true);
        ftp.disableService();
        ftp.setServiceSetting(ServiceSetting.ENABLED);
        ftp.restartService();
        System.out.println("C4 ftp max users " + ftp.getMaxUsers() + ", anonymous " + ftp.hasAnonymousAccess()
                + ", uploading " + ftp.hasAnonymousUploading() + ", setting " + ftp.getServiceSetting());

        // C9 heartbeat status (and C5 add-on status, which the heartbeats feed)
        CoreDataFactory.registerEvent(new HeartbeatReceived(), e -> System.out.println("C9 heartbeat from "
                + ((HeartbeatReceived) e).getAddonId() + ": " + ((HeartbeatReceived) e).getStatus().getStatus()));
        CoreDataFactory.enableHeartbeat(new HeartbeatStatus(HeartbeatStatus.GeneralStatus.UP, Language.ENGLISH,
                Arrays.asList(new StatusMessage(StatusMessage.SpecificStatus.RUNNING, name + " serving"))), 60000);
        Thread.sleep(500);

        // C5 system info and add-on status
        SystemInfoService info = CoreDataFactory.getSystemInfoService();
        System.out.println("C5 hardware: '" + info.getHardwareModel().getVendor() + "' '" + info.getHardwareModel().getProduct() + "'"
                + "; CPU: " + info.getCPUMemory().getCPUModel() + " x" + info.getCPUMemory().getNumberOfCores()
                + "; memory: " + info.getCPUMemory().getMemorySize() + " bytes");
        for (AddonStatusEntry e : ((SystemInfoServiceImpl) info).getAddonStatus(Language.ENGLISH).getEntries()) {
            System.out.println("C5 add-on " + e.getAddonId() + ": " + e.getHeartbeatStatus().getStatus() + " "
                    + e.getHeartbeatStatus().getMessages().get(0).getMessage());
        }

        // C6 licence
        System.out.println("C6 licence value: " + CoreDataFactory.getLicenseManager().getLicenseValue(name)
                + ", for feature: " + CoreDataFactory.getLicenseManager().getLicenseValue(name, "feature"));

        // C7 notices, broadcasts, core logger
        UserNoticeService notices = CoreDataFactory.getUserNoticeService();
        notices.displayUserMessage("ui-1", Level.INFO, new TranslatedString(Language.ENGLISH, name + " is set up"));
        notices.globalUserMessage(Level.WARNING, Arrays.asList(new TranslatedString(Language.ENGLISH, name + " maintenance"),
                new TranslatedString(Language.GERMAN, name + " Wartung")));
        CoreDataFactory.getCoreLogger().warning(name + " wrote to the core logger");
        System.out.println("C7 sent a notice, a broadcast in 2 languages and a core log line");

        // C8 cross-add-on function
        FunctionDispatcher functions = CoreDataFactory.getFunctionDispatcher();
        functions.registerFunction(new FunctionRequestHandler() {
            public Serializable function(Serializable arguments, Map<String, String> context) {
                return "Hello " + arguments + ", this is " + name;
            }

            public String getFunctionName() {
                return "greet";
            }

            public Serializable functionSignature() {
                return new String();
            }

            public boolean isVoid() {
                return false;
            }
        });
        if (args.length > 3) {
            System.out.println("C8 " + args[3] + " answered: " + functions.callFunction(args[3], "greet", name, new String()));
            return;
        }
        System.out.println(name + " is serving; stop it with Ctrl-C");
        Thread.currentThread().join();
    }
}
