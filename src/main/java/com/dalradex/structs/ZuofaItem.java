/*
 * A serializable cooking method with an id, a name and descriptive info. cloneFrom lets an
 * existing instance take on another's values in place.
 */
package com.dalradex.structs;

import java.io.Serializable;

/** A cooking method (zuofa) that the order lines and the tastes pick from. */
public class ZuofaItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id = -1;
    private String name = "";
    private String info = "";

    public ZuofaItem(){}

    /**
     * Overwrites all three fields from zItem, so references to this instance see the new values.
     * The strings are shared, which is harmless because Strings are immutable. A null zItem throws
     * NullPointerException.
     */
    public void cloneFrom(ZuofaItem zItem){
        this.id = zItem.id;
        this.name = zItem.name;
        this.info = zItem.info;
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }
    public void setInfo(String info) {
        this.info = info;
    }
}
