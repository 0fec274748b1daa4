/* Stand-in for the host ERP platform (kd.bos): metadata of a base-data entity (number / name properties).
   As in the host, it is a BillEntityType (callers cast referenced types to either). */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class BasedataEntityType extends BillEntityType {

    private final String numberProperty;
    private final String nameProperty;

    public BasedataEntityType(String name, LocaleString displayName, String numberProperty, String nameProperty) {
        super(name, displayName, null);
        this.numberProperty = numberProperty == null ? "number" : numberProperty;
        this.nameProperty = nameProperty == null ? "name" : nameProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }
}
