/* Stand-in for the host server's CaseExpression: CASE WHEN criteria THEN value ... ELSE value END, usable as a column
 * and inside aggregate functions (summation/average/maximum). */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression extends Column {

    final List<Criteria> conditions = new ArrayList<>();
    /** Value for each condition: a constant or a Column. */
    final List<Object> results = new ArrayList<>();
    Object elseValue;

    public CaseExpression(String columnAlias) {
        super(null, columnAlias, columnAlias);
    }

    public void addWhen(Criteria condition, Object value) {
        conditions.add(condition);
        results.add(value);
    }

    public void elseVal(Object value) {
        this.elseValue = value;
    }
}
