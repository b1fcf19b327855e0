/*
 * A serializable holder for one dish inside a set meal: its id, its name, how many of it, and the
 * unit that count is in.
 */
package com.dalradex.structs;

import java.io.Serializable;

/** One dish of a set meal, decoded from FoodItem.taochanlist "name/count/unit//...". */
public class FoodTaochan implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id = -1;
    private String name = "";
    /**
     * A float, so fractional amounts such as 0.5 of a unit can be held.
     */
    private float count = 0;
    private String unit = "";

    public FoodTaochan(){}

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

    public float getCount() {
        return count;
    }
    public void setCount(float count) {
        this.count = count;
    }

    public String getUnit() {
        return unit;
    }
    public void setUnit(String unit) {
        this.unit = unit;
    }
}
