package ch.admin.smclient.web;

import ch.admin.smclient.model.page.DataPage;

import javax.faces.context.FacesContext;
import javax.faces.event.PhaseId;
import javax.faces.model.DataModel;

/**
 * A table model that holds one page of a larger result and fetches the page a row lies in through
 * fetchPage. A postback resolves its rows in the page that was shown, so that a row's action acts on
 * the row that was clicked; the page is fetched again for rendering, so that the table shows the
 * filters and the changes of the request's action.
 */
public abstract class PagedListDataModel<T> extends DataModel<T> {

	private final int pageSize;
	private int rowIndex = -1;
	private DataPage<T> page;
	private FacesContext renderedIn;

	public PagedListDataModel(int pageSize) {
		this.pageSize = pageSize;
	}

	public abstract DataPage<T> fetchPage(int startRow, int pageSize);

	private DataPage<T> getPage() {
		FacesContext context = FacesContext.getCurrentInstance();
		boolean rendering = context != null && context.getCurrentPhaseId() == PhaseId.RENDER_RESPONSE;
		if (page == null || rendering && context != renderedIn) {
			renderedIn = rendering ? context : null;
			page = fetchPage(Math.max(rowIndex, 0), pageSize);
		}
		return page;
	}

	@Override
	public int getRowCount() {
		return getPage().getDatasetSize();
	}

	@Override
	public boolean isRowAvailable() {
		if (rowIndex < 0) {
			return false;
		}
		DataPage<T> current = getPage();
		if (rowIndex >= current.getDatasetSize()) {
			return false;
		}
		if (rowIndex < current.getStartRow() || rowIndex >= current.getStartRow() + current.getData().size()) {
			current = page = fetchPage(rowIndex, pageSize);
		}
		return rowIndex - current.getStartRow() < current.getData().size();
	}

	@Override
	public T getRowData() {
		if (!isRowAvailable()) {
			throw new IllegalArgumentException("no row at index " + rowIndex);
		}
		return page.getData().get(rowIndex - page.getStartRow());
	}

	@Override
	public int getRowIndex() {
		return rowIndex;
	}

	@Override
	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	@Override
	public Object getWrappedData() {
		return page == null ? null : page.getData();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setWrappedData(Object data) {
		page = (DataPage<T>) data;
	}
}
