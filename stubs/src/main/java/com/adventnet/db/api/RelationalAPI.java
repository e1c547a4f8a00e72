/* Stand-in for the host server's RelationalAPI: JDBC connections to the H2 database, running a SelectQuery as a
 * cursor (DataSet) and running SQL scripts from the classpath (schema creation). */
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.QueryWriter;
import com.adventnet.ds.query.SelectQuery;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationalAPI {

    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    /** Held open for the life of the process so that the database is not closed and reopened between operations. */
    private Connection keeper;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public static String getUrl() {
        return "jdbc:h2:file:" + System.getProperty("server.home", ".") + "/db/edr;AUTO_SERVER=TRUE";
    }

    /** A new connection; the caller closes it. */
    public Connection getConnection() throws SQLException {
        String url = getUrl();
        synchronized (this) {
            if (keeper == null || keeper.isClosed()) {
                keeper = DriverManager.getConnection(url, "sa", "");
            }
        }
        return DriverManager.getConnection(url, "sa", "");
    }

    /** Runs the query on the given connection; the caller closes the DataSet and the connection. */
    public DataSet executeQuery(SelectQuery query, Connection conn) throws QueryConstructionException, SQLException {
        return QueryWriter.execute(query, conn);
    }

    /** Runs an SQL script found on the classpath, statement by statement (statements end with ';' at a line end). */
    public void runScript(String classpathResource) throws SQLException, IOException {
        String script;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(classpathResource)) {
            if (in == null) {
                throw new IOException("Script not found on the classpath: " + classpathResource);
            }
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        StringBuilder statement = new StringBuilder();
        try (Connection conn = getConnection(); Statement st = conn.createStatement()) {
            for (String line : script.split("\r?\n")) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                    continue;
                }
                statement.append(line).append('\n');
                if (trimmed.endsWith(";")) {
                    execute(st, statement.toString().trim());
                    statement.setLength(0);
                }
            }
            if (statement.length() > 0) {
                execute(st, statement.toString().trim());
            }
        } finally {
            TableInfo.clear();
        }
    }

    private void execute(Statement st, String sql) throws SQLException {
        try {
            st.execute(sql.endsWith(";") ? sql.substring(0, sql.length() - 1) : sql);
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Script statement failed: " + sql, e);
            throw e;
        }
    }
}
