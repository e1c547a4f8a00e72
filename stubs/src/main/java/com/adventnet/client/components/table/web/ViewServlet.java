/* Stand-in for the host web client's view servlet: renders the module's list views and graphs, defined in the module's
 * settings file edr-views.properties, for the user named in the header X-Login-Name (signed in as the REST filter does;
 * the request answers isUserInRole with the user's roles).
 * GET /host/view/<view>?<parameters>: builds the view's query (base table, joins, columns), lets the view's controller
 * shape it in setCriteria, runs it and passes each cell through the view's transformer (checkIfColumnRendererable,
 * renderCell); answers {"view": name, "rows": [{alias: {"VALUE": ..., "PAYLOAD": ...}, ...}]}.
 * GET /host/graph/<graph>?<parameters>: answers {"graph": name, "values": {label: value}} of the graph's producer. */
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.ems.framework.common.api.filters.RestAuthenticationFilter;
import com.me.ems.framework.uac.api.v1.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewServlet extends HttpServlet {

    private static final Logger logger = Logger.getLogger(ViewServlet.class.getName());

    private final Properties views = new Properties();

    @Override
    public void init() {
        try (InputStream in = ViewServlet.class.getClassLoader().getResourceAsStream("edr-views.properties")) {
            if (in != null) {
                views.load(in);
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not read the view definitions", ex);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        String loginName = request.getHeader(RestAuthenticationFilter.LOGIN_HEADER);
        try {
            User user = loginName == null || loginName.isBlank() ? null : RestAuthenticationFilter.signIn(loginName.trim());
            if (user == null) {
                answer(response, 401, new JSONObject().put("message", "Unknown or missing user"));
            } else if (request.getServletPath().endsWith("/graph")) {
                graph(name, request, response);
            } else {
                view(name, new SignedInRequest(request, user), response);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Rendering " + request.getRequestURI() + " failed", ex);
            answer(response, 500, new JSONObject().put("message", String.valueOf(ex)));
        } finally {
            AuthUtilAccessAPI.clearCurrentLogin();
        }
    }

    private void graph(String name, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String producerClass = views.getProperty("graph." + name);
        if (producerClass == null) {
            answer(response, 404, new JSONObject().put("message", "No graph " + name));
            return;
        }
        HashMap<String, String> parameters = new HashMap<>();
        request.getParameterMap().forEach((key, values) -> parameters.put(key, values[0]));
        GraphDataProducer producer = (GraphDataProducer) Class.forName(producerClass).getDeclaredConstructor().newInstance();
        Map<String, Long> values = producer.getGraphValues(name, parameters);
        answer(response, 200, new JSONObject().put("graph", name).put("values", new JSONObject(values)));
    }

    private void view(String name, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String baseTable = views.getProperty(name + ".table");
        if (baseTable == null) {
            answer(response, 404, new JSONObject().put("message", "No view " + name));
            return;
        }
        SelectQuery query = new SelectQueryImpl(new Table(baseTable));
        List<String> tables = new ArrayList<>(List.of(baseTable));
        for (String join : views.getProperty(name + ".joins", "").split(";")) {
            if (!join.isBlank()) {
                String[] part = join.trim().split("[ =.]+");
                query.addJoin(new Join(part[1], part[3], new String[] {part[2]}, new String[] {part[4]},
                        "LEFT".equalsIgnoreCase(part[0]) ? Join.LEFT_JOIN : Join.INNER_JOIN));
                tables.add(part[1]);
                tables.add(part[3]);
            }
        }
        List<String> columns = new ArrayList<>();
        for (String column : views.getProperty(name + ".columns", "").split(",")) {
            columns.add(column.trim());
            int dot = column.trim().indexOf('.');
            if (dot > 0 && tables.contains(column.trim().substring(0, dot))) {
                query.addSelectColumn(new Column(column.trim().substring(0, dot), column.trim().substring(dot + 1), column.trim()));
            }
        }
        ViewContext viewContext = new ViewContext(name, request);
        DMViewRetrieverAction controller = (DMViewRetrieverAction) Class.forName(views.getProperty(name + ".controller"))
                .getDeclaredConstructor().newInstance();
        controller.setCriteria(query, viewContext);
        SelectQuery shaped = viewContext.getSelectQuery();
        if (shaped == null) {
            throw new IllegalStateException("The controller of view " + name + " handed on no query");
        }
        DefaultTransformer transformer = (DefaultTransformer) Class.forName(views.getProperty(name + ".transformer"))
                .getDeclaredConstructor().newInstance();
        JSONArray rows = new JSONArray();
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            DataSet dataSet = RelationalAPI.getInstance().executeQuery(shaped, connection);
            try {
                List<Column> selected = shaped.getSelectColumns();
                while (dataSet.next()) {
                    // values by alias; a later column of the same alias takes the place of an earlier one
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= dataSet.getColumnCount(); i++) {
                        String alias = selected.size() == dataSet.getColumnCount() && selected.get(i - 1).getColumnAlias() != null
                                ? selected.get(i - 1).getColumnAlias() : dataSet.getColumnName(i);
                        row.put(alias, dataSet.getValue(i));
                    }
                    rows.put(render(transformer, new TransformerContext(viewContext), columns, row));
                }
            } finally {
                dataSet.close();
            }
        }
        answer(response, 200, new JSONObject().put("view", name).put("rows", rows));
    }

    /** The row's cells the transformer shows, each as its rendered attributes (VALUE, PAYLOAD, ...). */
    private JSONObject render(DefaultTransformer transformer, TransformerContext context, List<String> columns,
            Map<String, Object> row) throws Exception {
        JSONObject cells = new JSONObject();
        for (String column : columns) {
            context.setCell(column, row);
            if (transformer.checkIfColumnRendererable(context)) {
                transformer.renderCell(context);
                JSONObject cell = new JSONObject();
                context.getRenderedAttributes().forEach((key, value) -> cell.put(key, value == null ? JSONObject.NULL : value));
                cells.put(column, cell);
            }
        }
        return cells;
    }

    private static void answer(HttpServletResponse response, int status, JSONObject body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(body.toString());
    }

    /** The request of a signed-in user: it answers isUserInRole with the user's roles. */
    private static class SignedInRequest extends HttpServletRequestWrapper {
        private final User user;

        SignedInRequest(HttpServletRequest request, User user) {
            super(request);
            this.user = user;
        }

        @Override
        public boolean isUserInRole(String role) {
            return user.getAllRoles().contains(role);
        }
    }
}
