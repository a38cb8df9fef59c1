/* Stand-in for JBoss Seam 2 (not served by any registry): a JSF DataModel over a Set. */
package org.jboss.seam.jsf;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.faces.model.DataModel;

public class SetDataModel extends DataModel<Object> {

    private Set<?> set;
    private List<Object> rows;
    private int rowIndex = -1;

    public SetDataModel() {
    }

    public SetDataModel(Set<?> set) {
        setWrappedData(set);
    }

    @Override
    public boolean isRowAvailable() {
        return rows != null && rowIndex >= 0 && rowIndex < rows.size();
    }

    @Override
    public int getRowCount() {
        return rows == null ? -1 : rows.size();
    }

    @Override
    public Object getRowData() {
        if (rows == null) {
            return null;
        }
        if (!isRowAvailable()) {
            throw new IllegalArgumentException("no row at " + rowIndex);
        }
        return rows.get(rowIndex);
    }

    @Override
    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * Takes any index and tells no DataModelListener; JSF's contract rejects indexes below -1 and
     * notifies listeners of a change.
     */
    @Override
    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    @Override
    public Object getWrappedData() {
        return set;
    }

    @Override
    public void setWrappedData(Object data) {
        this.set = (Set<?>) data;
        this.rows = set == null ? null : new ArrayList<Object>(set);
        this.rowIndex = set == null ? -1 : 0;
    }
}
