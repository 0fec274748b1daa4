/*
 * Serializable value holder for one application's business book: the app number, the book entity,
 * and the names of the book entity's organisation and book-type fields. The fields are public and
 * mutable; DapCache fills them through the four-argument constructor, and toString prints them as
 * app:entity(orgField,typeField).
 */
package kd.fi.frm.common.util;

import java.io.Serializable;

/**
 * 应用业务账簿配置：有独立业务账簿的应用（如成本核算的成本账簿）
 */
public class AppBookConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 应用编码 */
    public String appNumber;
    /** 业务账簿实体 */
    public String bookEntity;
    /** 账簿实体上指向核算组织的字段 */
    public String bookEntityOrgField;
    /** 账簿实体上指向账簿类型的字段 */
    public String bookEntityTypeField;

    public AppBookConfig() {
    }

    public AppBookConfig(String appNumber, String bookEntity, String bookEntityOrgField, String bookEntityTypeField) {
        this.appNumber = appNumber;
        this.bookEntity = bookEntity;
        this.bookEntityOrgField = bookEntityOrgField;
        this.bookEntityTypeField = bookEntityTypeField;
    }

    @Override
    public String toString() {
        return "AppBookConfig{" + appNumber + ":" + bookEntity + "(" + bookEntityOrgField + "," + bookEntityTypeField + ")}";
    }
}
