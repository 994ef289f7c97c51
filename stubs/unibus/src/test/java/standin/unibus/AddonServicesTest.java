package standin.unibus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.lf.cadk.core.CoreDataFactory;
import com.ibm.lf.cadk.core.DefaultLanguageChanged;
import com.ibm.lf.cadk.core.Event;
import com.ibm.lf.cadk.core.EventCallback;
import com.ibm.lf.cadk.core.HeartbeatReceived;
import com.ibm.lf.cadk.core.HeartbeatStatus;
import com.ibm.lf.cadk.core.ReconnectEvent;
import com.ibm.lf.cadk.core.RequestNameParams;
import com.ibm.lf.cadk.core.ServiceSetting;
import com.ibm.lf.cadk.core.StatusMessage;
import com.ibm.lf.cadk.crosscomm.FunctionRequestHandler;
import com.ibm.lf.cadk.ftp.FTPService;
import com.ibm.lf.cadk.sysinfo.AddonStatusEntry;
import com.ibm.lf.cadk.sysinfo.CPUMemoryInfo;
import com.ibm.lf.cadk.sysinfo.HardwareModelInfo;
import com.ibm.lf.cadk.sysinfo.SystemInfoServiceImpl;
import com.ibm.lf.cadk.ui.KeyValuePair;
import com.ibm.lf.cadk.ui.Language;
import com.ibm.lf.cadk.ui.TranslatedString;
import com.ibm.lf.cadk.ui.UIManager;
import com.ibm.lf.cadk.ui.ValidationInput;
import com.ibm.lf.cadk.ui.ValidationResult;
import com.ibm.lf.cadk.ui.Validator;
import com.ibm.lf.cadk.ui.WidgetRequestHandler;
import com.ibm.lf.cadk.unibus.InErrorMessage;
import com.ibm.lf.cadk.unibus.IncomingMessage;
import com.ibm.lf.cadk.unibus.OutMethodCallMessage;
import com.ibm.lf.cadk.unibus.UniBusClient;
import com.ibm.lf.cadk.unibus.UniBusSecureConnection;
import com.ibm.lf.cadk.users.AttributeType;
import com.ibm.lf.cadk.users.Group;
import com.ibm.lf.cadk.users.User;
import com.ibm.lf.cadk.users.UserCreatedEvent;
import com.ibm.lf.cadk.users.UserDeletedEvent;
import com.ibm.lf.cadk.users.UserException;
import com.ibm.lf.cadk.users.UserManagerImpl;
import com.ibm.lf.cadk.users.UserRenamedEvent;
import com.ibm.lf.cadk.users.UserUpdatedEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One add-on ("tester") started by the CADK against the UniBus replacement; one test per job
 * C1-C9. The CADK allows one add-on per JVM, so a second add-on ("caller") is a plain UniBus
 * client of the CADK.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddonServicesTest {

    private static File workspace;
    private static UniBusDaemon daemon;
    private static final LinkedBlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
    private static final EventCallback collect = events::add;
    private static boolean heartbeat;

    @BeforeClass
    public static void start() throws Exception {
        workspace = Files.createTempDirectory("unibus").toFile();
        daemon = new UniBusDaemon(0, workspace, "tester", "caller");
        System.setProperty("javax.net.ssl.trustStore", new File(workspace, KeyMaterial.TRUST_STORE).getPath());
        CoreDataFactory.initDataFactory("tester", "127.0.0.1", daemon.getPort(), workspace.getPath());
    }

    @AfterClass
    public static void stop() {
        daemon.stop();
        for (File f : workspace.listFiles()) {
            f.delete();
        }
        workspace.delete();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> T await(Class<T> type, Predicate<T> test) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        Event e;
        while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (type.isInstance(e) && test.test((T) e)) {
                return (T) e;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void awaitLog(String line) throws InterruptedException {
        for (int i = 0; i < 100 && !daemon.getServices().log().contains(line); i++) {
            Thread.sleep(100);
        }
        assertTrue(daemon.getServices().log().toString(), daemon.getServices().log().contains(line));
    }

    private static void ensureHeartbeat() throws Exception {
        if (!heartbeat) {
            heartbeat = true;
            CoreDataFactory.enableHeartbeat(new HeartbeatStatus(HeartbeatStatus.GeneralStatus.UP, Language.ENGLISH,
                    Arrays.asList(new StatusMessage(StatusMessage.SpecificStatus.RUNNING, "tester running"))), 300);
        }
    }

    /** C1: languages at init, the default language's change event, and re-registration after the daemon restarts. */
    @Test(timeout = 90000)
    public void c1_initLanguageAndReconnect() throws Exception {
        assertEquals(Language.ENGLISH, CoreDataFactory.getDefaultSystemLanguage());
        CoreDataFactory.registerEvent(new DefaultLanguageChanged(), collect);
        daemon.getServices().setDefaultLanguage("de_DE");
        assertEquals(Language.GERMAN, await(DefaultLanguageChanged.class, e -> true).getDefaultLanguage());
        assertEquals(Language.GERMAN, CoreDataFactory.getDefaultSystemLanguage());

        CoreDataFactory.registerEvent(new ReconnectEvent(), collect);
        int port = daemon.getPort();
        daemon.stop();
        daemon = new UniBusDaemon(port, workspace);
        await(ReconnectEvent.class, e -> true);
        assertTrue(daemon.isOwned("addon.tester"));
        assertEquals(Language.ENGLISH, CoreDataFactory.getDefaultSystemLanguage());
    }

    private static WidgetRequestHandler handler(final String function, final String answer) {
        return new WidgetRequestHandler() {
            public String getFunctionName() {
                return function;
            }

            public String handleRequest(List<KeyValuePair> parameters) {
                StringBuilder sb = new StringBuilder(answer);
                for (KeyValuePair p : parameters) {
                    sb.append(' ').append(p.getKey()).append('=').append(p.getValue());
                }
                return sb.toString();
            }
        };
    }

    /** C2: pages, widgets, links, templates and validators; widget requests and validator calls answered. */
    @Test(timeout = 60000)
    public void c2_userInterface() throws Exception {
        UIManager ui = CoreDataFactory.getUIManager();
        ui.registerWidget("clock", handler("clock_data", "first"), "{}");
        ui.addTranslatedTemplate("clock", "de_DE", "{\"de\":1}");
        ui.registerPage("home", Arrays.asList("clock"));
        ui.registerPage("blank", Collections.<String>emptyList());
        ui.registerLink(2, "/home", "Home", Arrays.asList(new TranslatedString(Language.GERMAN, "Start")));
        assertTrue(daemon.getServices().isRegistered("page", "tester", "home"));
        assertTrue(daemon.getServices().isRegistered("page", "tester", "blank"));
        assertTrue(daemon.getServices().isRegistered("link", "tester", "2"));
        ui.unregisterLink(2);
        assertFalse(daemon.getServices().isRegistered("link", "tester", "2"));

        assertEquals("first a=1 b=2", daemon.getServices().widgetRequest("clock", "a=1", "b=2"));
        assertEquals("first", daemon.getServices().widgetRequest("clock"));
        // unregistering drops the widget's handler, so a new one under the same function serves
        ui.unregisterWidget("clock");
        ui.registerWidget("clock", handler("clock_data", "second"), "{}");
        assertEquals("second", daemon.getServices().widgetRequest("clock"));

        ui.registerInputValidator(new Validator("port") {
            public ValidationResult function(ValidationInput in) {
                boolean ok = in.getValue().matches("[0-9]+");
                return new ValidationResult(ok, ok ? "" : in.getField() + " in " + in.getValidationLanguage(), "80");
            }
        });
        assertEquals("true//80", daemon.getServices().validate("tester", "port", "port", "8080"));
        assertEquals("false/port in en/80", daemon.getServices().validate("tester", "port", "port", "x"));
    }

    /** C3: users and groups kept by the user manager, and their events. */
    @Test(timeout = 60000)
    public void c3_usersAndGroups() throws Exception {
        for (Event e : new Event[] { new UserCreatedEvent(), new UserUpdatedEvent(), new UserRenamedEvent(), new UserDeletedEvent() }) {
            CoreDataFactory.registerEvent(e, collect);
        }
        UserManagerImpl users = (UserManagerImpl) CoreDataFactory.getUserManager();
        User ann = users.createUser("ann", Collections.singletonMap(AttributeType.FULLNAME, "Ann Smith"));
        assertEquals("Ann Smith", await(UserCreatedEvent.class, e -> e.getUsername().equals("ann")).getAttributes().get(AttributeType.FULLNAME));
        ann.setAttribute(AttributeType.QUOTA, "100");
        assertEquals("100", await(UserUpdatedEvent.class, e -> e.getUsername().equals("ann")).getAttributes().get(AttributeType.QUOTA));
        try {
            users.createUser("ann");
            fail("created twice");
        } catch (UserException expected) {
        }
        Group staff = users.createGroup("staff");
        staff.setMembers(Arrays.asList(ann));
        assertEquals("[staff, ann]", users.getGroup("staff").getMembers().toString());
        assertEquals("[ann]", users.listUsers().toString());
        assertEquals("[staff]", users.listGroups().toString());
        assertFalse(users.getUser("ann") instanceof Group);

        users.renameUser("ann", "anne");
        assertEquals("anne", await(UserRenamedEvent.class, e -> e.getOldName().equals("ann")).getNewName());
        assertEquals("[staff, anne]", users.getGroup("staff").getMembers().toString());
        assertEquals("Ann Smith", users.getUser("anne").getAttribute(AttributeType.FULLNAME));
        users.deleteUser("anne");
        await(UserDeletedEvent.class, e -> e.getUsername().equals("anne"));
        users.deleteUser("staff");
        assertEquals(0, users.listUsers().size());
        assertEquals(0, users.listGroups().size());
        try {
            users.getUser("anne");
            fail("deleted user found");
        } catch (UserException expected) {
        }
    }

    /** C4: FTP settings and the base service's enable, disable and restart. */
    @Test(timeout = 60000)
    public void c4_ftpService() throws Exception {
        FTPService ftp = CoreDataFactory.getFTPService();
        ftp.setMaxUsers(7);
        ftp.setAnonymousAccess(true);
        assertEquals(7, ftp.getMaxUsers());
        assertTrue(ftp.hasAnonymousAccess());
        assertFalse(ftp.hasAnonymousUploading());
        ftp.disableService();
        assertEquals(ServiceSetting.DISABLED, ftp.getServiceSetting());
        ftp.setServiceSetting(ServiceSetting.TRUSTEDHOST);
        assertEquals(ServiceSetting.TRUSTEDHOST, ftp.getServiceSetting());
        ftp.restartService();
        awaitLog("service /com/ibm/lfcore/ftpservice restarted");
    }

    /** C5: hardware model, CPU and memory, and the add-on status the heartbeats feed. */
    @Test(timeout = 60000)
    public void c5_systemInfo() throws Exception {
        SystemInfoServiceImpl info = (SystemInfoServiceImpl) CoreDataFactory.getSystemInfoService();
        HardwareModelInfo hw = info.getHardwareModel();
        assertFalse("no hardware model", (hw.getVendor() + hw.getProduct() + hw.getModel()).isEmpty());
        CPUMemoryInfo cpu = info.getCPUMemory();
        assertTrue(cpu.getNumberOfCores() > 0);
        assertTrue(cpu.getMemorySize().signum() > 0);
        ensureHeartbeat();
        List<AddonStatusEntry> entries = new ArrayList<AddonStatusEntry>();
        for (int i = 0; i < 50 && entries.isEmpty(); i++) {
            Thread.sleep(100);
            entries = info.getAddonStatus(Language.ENGLISH).getEntries();
        }
        assertEquals("tester", entries.get(0).getAddonId());
        assertEquals(HeartbeatStatus.GeneralStatus.UP, entries.get(0).getHeartbeatStatus().getStatus());
        assertEquals("tester running", entries.get(0).getHeartbeatStatus().getMessages().get(0).getMessage());
    }

    /** C6: the licence manager refuses. */
    @Test(timeout = 60000)
    public void c6_licenceRefused() throws Exception {
        assertEquals(0, CoreDataFactory.getLicenseManager().getLicenseValue("tester"));
        assertEquals(0, CoreDataFactory.getLicenseManager().getLicenseValue("tester", "users"));
    }

    /** C7: a user notice, a broadcast in two languages and a core log line reach the services. */
    @Test(timeout = 60000)
    public void c7_noticesAndLogger() throws Exception {
        CoreDataFactory.getUserNoticeService().displayUserMessage("ui-7", Level.WARNING,
                new TranslatedString(Language.GERMAN, "Platte voll"), "/disk");
        awaitLog("notice to ui-7 [de_DE] tester level 2: Platte voll /disk");
        CoreDataFactory.getUserNoticeService().globalUserMessage(Level.INFO, Arrays.asList(
                new TranslatedString(Language.ENGLISH, "update"), new TranslatedString(Language.FRENCH, "mise a jour")));
        awaitLog("broadcast [en] tester level 4: update ");
        awaitLog("broadcast [fr_FR] tester level 4: mise a jour ");
        CoreDataFactory.getCoreLogger().severe("disk failed");
        awaitLog("syslog addon.tester level 0: disk failed");
    }

    /** C8: another add-on calls the tester's function through the bus; an unknown function is an error. */
    @Test(timeout = 60000)
    public void c8_crossAddonCall() throws Exception {
        CoreDataFactory.getFunctionDispatcher().registerFunction(new FunctionRequestHandler() {
            public Serializable function(Serializable arguments, Map<String, String> context) {
                return "echo " + arguments;
            }

            public String getFunctionName() {
                return "echo";
            }

            public Serializable functionSignature() {
                return new String();
            }

            public boolean isVoid() {
                return false;
            }
        });
        // a key that cannot be read is reported to the caller
        try {
            new UniBusSecureConnection("127.0.0.1", daemon.getPort(), new File(workspace, "caller.pem").getPath(),
                    new File(workspace, "missing.der").getPath());
            fail("connected without a key");
        } catch (IOException e) {
            assertTrue(e.toString(), e.getCause() instanceof FileNotFoundException);
        }
        UniBusClient caller = new UniBusClient(new UniBusSecureConnection("127.0.0.1", daemon.getPort(),
                new File(workspace, "caller.pem").getPath(), new File(workspace, "caller.der").getPath()));
        caller.sendMessage(new OutMethodCallMessage(UniBusDaemon.BUS, "/org/freedesktop/DBus", "Hello", false), 10000);
        caller.sendMessage(new OutMethodCallMessage(UniBusDaemon.BUS, "/org/freedesktop/DBus", "RequestName",
                new RequestNameParams("addon.caller", 6L), false), 10000);
        IncomingMessage reply = caller.sendMessage(new OutMethodCallMessage("addon.tester", "/addon/tester/crosscomm",
                "echo", (Serializable) "hi", false), 10000);
        assertEquals("echo hi", reply.getBody(new String()));
        reply = caller.sendMessage(new OutMethodCallMessage("addon.tester", "/addon/tester/crosscomm", "nothing", (Serializable) "hi", false), 10000);
        assertEquals("addon.tester.FunctionError", ((InErrorMessage) reply).getErrorName());
        assertEquals("echo x", CoreDataFactory.getFunctionDispatcher().callFunction("tester", "echo", "x", new String()));
    }

    /** C9: the heartbeat status goes out and comes back as a HeartbeatReceived event. */
    @Test(timeout = 60000)
    public void c9_heartbeat() throws Exception {
        CoreDataFactory.registerEvent(new HeartbeatReceived(), collect);
        ensureHeartbeat();
        HeartbeatReceived hb = await(HeartbeatReceived.class, e -> e.getAddonId().equals("tester"));
        assertEquals(HeartbeatStatus.GeneralStatus.UP, hb.getStatus().getStatus());
        assertEquals(Language.ENGLISH, hb.getStatus().getLanguage());
        assertEquals("tester running", hb.getStatus().getMessages().get(0).getMessage());
    }
}
