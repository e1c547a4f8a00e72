/* Stand-in for the host web client's DefaultTransformer: renders a table cell as its plain value (attribute VALUE);
 * every column is shown unless a subclass says otherwise. */
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultTransformer {

    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        return true;
    }

    public void renderCell(TransformerContext tableContext) {
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getPropertyValue());
    }
}
