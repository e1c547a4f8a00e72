/* Stand-in for the host web client's TransformerContext: the cell being rendered: its view, the column alias, the
 * current row's values by column alias, and the attributes (VALUE, PAYLOAD, ...) the transformer renders for it. */
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TransformerContext {

    private final ViewContext viewContext;
    private String propertyName;
    private Map<String, Object> row = Collections.emptyMap();
    private HashMap<String, Object> renderedAttributes = new HashMap<>();

    public TransformerContext(ViewContext viewContext) {
        this.viewContext = viewContext;
    }

    /** Moves to the cell of column {@code propertyName} in {@code row} (values by column alias), with no attributes yet. */
    public void setCell(String propertyName, Map<String, Object> row) {
        this.propertyName = propertyName;
        this.row = row;
        this.renderedAttributes = new HashMap<>();
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public HttpServletRequest getRequest() {
        return viewContext.getRequest();
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getPropertyValue() {
        return row.get(propertyName);
    }

    public Object getAssociatedPropertyValue(String columnAlias) {
        return row.get(columnAlias);
    }

    public HashMap<String, Object> getRenderedAttributes() {
        return renderedAttributes;
    }
}
