/* Stand-in for the host server's start: opens the database, creates the host's and the module's tables, installs the
 * module's conf files into server.home where missing, creates and starts the module's services, serves the module's
 * web application on Jetty and runs the module's schedules.
 * Settings (system properties): server.home (default ./server-home), edr.port (default 8080), edr.webapp
 * (default src/main/webapp). It names no module class: services and schedules come from the module's settings files.
 * The host's own moves toward the module (a schedule's time, an upgrade step, a licence change, a custom-group change,
 * an add-on enabled or disabled) are the static methods below, also reachable while it runs as POST /host/run/<method>. */
package host;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListenerHandler;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListenerHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HostServer {

    private static final Logger logger = Logger.getLogger("HostServerLogger");

    private static final Map<String, SchedulerExecutionInterface> schedules = new LinkedHashMap<>();
    private static final List<Service> services = new ArrayList<>();
    private static Server server;

    public static void main(String[] args) throws Exception {
        start();
        server.join();
    }

    /** Starts the host and the module; returns the port Jetty listens on. */
    public static synchronized int start() throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", Paths.get("server-home").toAbsolutePath().toString());
        }
        RelationalAPI.getInstance().runScript("host-schema.sql");
        RelationalAPI.getInstance().runScript("edr-schema.sql");
        Properties settings = load("edr-services.properties");
        for (String file : settings.getProperty("conf", "").split(",")) {
            Path target = Paths.get(System.getProperty("server.home"), file.trim());
            if (!file.isBlank() && !Files.exists(target)) {
                Files.createDirectories(target.getParent());
                try (InputStream in = HostServer.class.getClassLoader().getResourceAsStream(file.trim())) {
                    Files.copy(in, target);
                }
            }
        }
        for (String className : settings.getProperty("services", "").split(",")) {
            if (!className.isBlank()) {
                Service service = (Service) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
                service.create(new WritableDataObject());
                services.add(service);
            }
        }
        for (Service service : services) {
            service.start();
        }
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(System.getProperty("edr.host", "127.0.0.1"));
        connector.setPort(Integer.getInteger("edr.port", 8080));
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext(System.getProperty("edr.webapp", "src/main/webapp"), "/");
        webapp.setParentLoaderPriority(true);
        webapp.addServlet(new ServletHolder(new HostRunServlet()), "/host/run/*");
        server.setHandler(webapp);
        server.start();
        System.setProperty("edr.port", Integer.toString(connector.getLocalPort()));
        startSchedules();
        logger.log(Level.INFO, "Host server started on port {0}", connector.getLocalPort());
        return connector.getLocalPort();
    }

    /** Runs one of the module's schedules now, as the host's scheduler does at its time. */
    public static void runSchedule(String name) {
        Properties properties = new Properties();
        properties.setProperty("schedulerName", name);
        schedules.get(name).executeTask(properties);
    }

    /** Runs one of the module's upgrade steps (edr-upgrade-steps.properties: name = class,method) for every customer. */
    public static void runUpgradeStep(String name) throws Exception {
        String[] value = load("edr-upgrade-steps.properties").getProperty(name).split(",");
        Class<?> step = Class.forName(value[0].trim());
        for (Long customerId : CustomerInfoUtil.getInstance().getCustomerIdsFromDB()) {
            step.getMethod(value[1].trim()).invoke(step.getConstructor(Long.class).newInstance(customerId));
        }
    }

    /** Tells the licence listeners that the licence changed. */
    public static void fireLicenseChanged() {
        LicenseListenerHandler.getInstance().fireLicenseChanged(new LicenseEvent());
    }

    /** Tells the custom-group listeners that members were added to or removed from a group. */
    public static void customGroupModified(Long groupId, Long customerId, Long[] added, Long[] removed) {
        Properties properties = new Properties();
        properties.put("newResourceAdded", added.length > 0);
        properties.put("newlyAddedResourcesLongList", Arrays.asList(added));
        properties.put("resourcesRemoved", removed.length > 0);
        properties.put("removedResourcesLongList", Arrays.asList(removed));
        CustomGroupListenerHandler.getInstance().customGroupModified(new CustomGroupEvent(groupId, customerId, properties));
    }

    /** Tells the custom-group listeners that a group with these members was deleted. */
    public static void customGroupDeleted(Long groupId, Long customerId, Long[] members) {
        Properties properties = new Properties();
        properties.put("GroupMemberLongList", Arrays.asList(members));
        CustomGroupListenerHandler.getInstance().customGroupDeleted(new CustomGroupEvent(groupId, customerId, properties));
    }

    /** Enables (status 1 or 2) or disables (0) an add-on application through the handler edr-addons.properties names
     * for it: pre-handling, then (when that allows it) status updated and post-handling. False when refused: enabling
     * needs a licence type or the add-on's module confirmed by the licence server, before any handler runs. */
    public static boolean changeAddon(String name, int status, Long customerId) throws Exception {
        LicenseProvider licence = LicenseProvider.getInstance();
        if (status != 0 && LicenseProvider.NO_LICENSE.equals(licence.getLicenseType())
                && !Boolean.TRUE.equals(licence.getModuleProperties(name).get("Edition"))) {
            return false;
        }
        AddOnsApplicationHandler handler = (AddOnsApplicationHandler) Class.forName(load("edr-addons.properties").getProperty(name).trim())
                .getDeclaredConstructor().newInstance();
        JSONObject details = new JSONObject().put("customer_id", customerId);
        if (!handler.addOnPreHandling(status, details)) {
            return false;
        }
        handler.addOnStatusUpdated(status, details);
        return handler.addOnPostHandling(status, details);
    }

    /** POST /host/run/{schedule|upgradeStep|licenseChanged|customGroupModified|customGroupDeleted|addon} with the
     * arguments as parameters (name, group, customer, added, removed, members, status; id lists comma-separated). */
    static class HostRunServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String name = request.getParameter("name");
            Long customerId = request.getParameter("customer") == null ? CustomerInfoUtil.getInstance().getDefaultCustomer()
                    : Long.valueOf(request.getParameter("customer"));
            try {
                switch (String.valueOf(request.getPathInfo())) {
                    case "/schedule": runSchedule(name); break;
                    case "/upgradeStep": runUpgradeStep(name); break;
                    case "/licenseChanged": fireLicenseChanged(); break;
                    case "/customGroupModified":
                        customGroupModified(Long.valueOf(request.getParameter("group")), customerId, ids(request, "added"),
                                ids(request, "removed"));
                        break;
                    case "/customGroupDeleted":
                        customGroupDeleted(Long.valueOf(request.getParameter("group")), customerId, ids(request, "members"));
                        break;
                    case "/addon":
                        response.getWriter().print(changeAddon(name, Integer.parseInt(request.getParameter("status")), customerId));
                        return;
                    default: response.sendError(HttpServletResponse.SC_NOT_FOUND); return;
                }
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Host run " + request.getPathInfo() + " failed", ex);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(ex));
            }
        }

        private static Long[] ids(HttpServletRequest request, String parameter) {
            String value = request.getParameter(parameter);
            return value == null || value.isBlank() ? new Long[0]
                    : Arrays.stream(value.split(",")).map(String::trim).map(Long::valueOf).toArray(Long[]::new);
        }
    }

    private static void startSchedules() throws Exception {
        Properties settings = load("edr-schedules.properties");
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        for (String name : settings.stringPropertyNames()) {
            String[] value = settings.getProperty(name).split(",");
            schedules.put(name, (SchedulerExecutionInterface) Class.forName(value[0].trim()).getDeclaredConstructor().newInstance());
            long period = Long.parseLong(value[1].trim());
            scheduler.scheduleAtFixedRate(() -> {
                try {
                    runSchedule(name);
                } catch (Exception exception) {
                    logger.log(Level.SEVERE, "Schedule " + name + " failed", exception);
                }
            }, period, period, TimeUnit.SECONDS);
        }
    }

    private static Properties load(String resource) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = HostServer.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                properties.load(in);
            }
        }
        return properties;
    }
}
