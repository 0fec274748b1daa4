/* Stand-in for the host ERP platform (kd.bos): one row of a designer filter (the field it tests). */
package kd.bos.entity.filter;

import java.io.Serializable;

public class SimpleFilterRow implements Serializable {
	private static final long serialVersionUID = 1L;

	private String fieldName;

	public SimpleFilterRow() {
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
