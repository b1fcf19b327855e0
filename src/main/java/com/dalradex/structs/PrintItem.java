/*
 * A serializable line item holding an id, a name, a count, a unit price, a state, the sizes text
 * and a food type. It overrides neither equals nor hashCode.
 */
package com.dalradex.structs;

import java.io.Serializable;

/** One line of a paid bill or of a report: equality stays identity, as the reports gather new items in a HashSet. */
public class PrintItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id = -1;
    private String name = "";
    /**
     * A float, so weighed or half portions keep their fraction.
     */
    private float counts = 0;
    private float price = 0;
    /**
     * Starts at 1, unlike the other fields here, which start at -1, empty or 0.
     */
    private int state = 1;
    /**
     * Kept as the raw encoded sizes text, not as parsed FoodGuige objects.
     */
    private String sizemodels = "";
    private int foodtype = 0;

    public PrintItem(){}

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

    public float getCounts() {
        return counts;
    }
    public void setCounts(float counts) {
        this.counts = counts;
    }

    public float getPrice() {
        return price;
    }
    public void setPrice(float price) {
        this.price = price;
    }

    public int getState() {
        return state;
    }
    public void setState(int state) {
        this.state = state;
    }

    public String getSizemodels() {
        return sizemodels;
    }
    public void setSizemodels(String sizemodels) {
        this.sizemodels = sizemodels;
    }

    public int getFoodtype() {
        return foodtype;
    }
    public void setFoodtype(int foodtype) {
        this.foodtype = foodtype;
    }
}
