/* Stand-in for the host ERP platform (kd.bos): a designer filter, i.e. its list of filter rows. */
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterCondition implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<SimpleFilterRow> filterRow = new ArrayList<>();

	public FilterCondition() {
	}

	/** The live, mutable list of rows. */
	public List<SimpleFilterRow> getFilterRow() {
		return filterRow;
	}
}
