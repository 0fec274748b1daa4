/* Stand-in for the host ERP platform (kd.bos): metadata of a bill (document) entity. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class BillEntityType extends MainEntityType {

    private final String billNo;

    public BillEntityType(String name, LocaleString displayName, String billNo) {
        super(name, displayName);
        this.billNo = billNo == null ? "" : billNo;
    }

    /** 单据编号属性名，可能为空 */
    public String getBillNo() {
        return billNo;
    }
}
