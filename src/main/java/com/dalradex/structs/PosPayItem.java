/*
 * A serializable holder for one custom pay type, with its id, the alias shown for it and an
 * integer state.
 */
package com.dalradex.structs;

import java.io.Serializable;

/** One of the ten custom pay types, decoded from the account's "alias/state//..." string. */
public class PosPayItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id = -1;
    private String alias = "";
    /**
     * Stays 0 until it is set, and the alias stays empty.
     */
    private int state = 0;

    public PosPayItem(){}

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public String getAlias() {
        return alias;
    }
    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getState() {
        return state;
    }
    public void setState(int state) {
        this.state = state;
    }
}
