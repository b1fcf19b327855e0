/*
 * A serializable holder for one size of a dish. It holds an id, a name and a price, which stay at
 * -1, empty and 0 until they are set.
 */
package com.dalradex.structs;

import java.io.Serializable;

/** One size of a dish, decoded from FoodItem.sizemodels "name/price//...". */
public class FoodGuige implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id = -1;
    private String name = "";
    private float price = 0;

    public FoodGuige(){}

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

    public float getPrice() {
        return price;
    }
    public void setPrice(float price) {
        this.price = price;
    }
}
