// Stand-in for the host platform's SQL builder (not rebuilt): SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** Appends the text and "in (?, ...)" with one parameter per value. */
    public SqlBuilder appendIn(String text, Collection<?> values) {
        sql.append(text).append(" in (");
        int i = 0;
        for (Object v : values) {
            sql.append(i++ == 0 ? "?" : ",?");
            params.add(v);
        }
        sql.append(')');
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
