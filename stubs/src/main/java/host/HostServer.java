/* Stand-in for the host server's start: opens the database, creates the host's and the module's tables, creates and
 * starts the module's services, serves the module's web application on Jetty and runs the module's schedules.
 * Settings (system properties): server.home (default ./server-home), edr.port (default 8080), edr.webapp
 * (default src/main/webapp). It names no module class: services and schedules come from the module's settings files. */
package host;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.WritableDataObject;

import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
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
import org.eclipse.jetty.webapp.WebAppContext;

public class HostServer {

    private static final Logger logger = Logger.getLogger("HostServerLogger");

    private static final Map<String, SchedulerExecutionInterface> schedules = new LinkedHashMap<>();
    private static final List<Service> services = new ArrayList<>();
    private static ScheduledExecutorService scheduler;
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
        for (String className : load("edr-services.properties").getProperty("services", "").split(",")) {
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
        server.setHandler(webapp);
        server.start();
        System.setProperty("edr.port", Integer.toString(connector.getLocalPort()));
        startSchedules();
        logger.log(Level.INFO, "Host server started on port {0}", connector.getLocalPort());
        return connector.getLocalPort();
    }

    public static synchronized void stop() throws Exception {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        for (Service service : services) {
            service.stop();
        }
        services.clear();
        schedules.clear();
        if (server != null) {
            server.stop();
        }
    }

    /** Runs one of the module's schedules now, as the host's scheduler does at its time. */
    public static void runSchedule(String name) {
        Properties properties = new Properties();
        properties.setProperty("schedulerName", name);
        schedules.get(name).executeTask(properties);
    }

    private static void startSchedules() throws Exception {
        Properties settings = load("edr-schedules.properties");
        scheduler = Executors.newSingleThreadScheduledExecutor();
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
