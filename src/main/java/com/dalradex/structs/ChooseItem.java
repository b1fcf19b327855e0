/*
 * One chosen dish line: a FoodItem reference with quantity, practice text, state, size, taste and
 * line price. cloneFrom copies every field from another line.
 */
package com.dalradex.structs;

import java.io.Serializable;

public class ChooseItem implements Serializable {

    private static final long serialVersionUID = -276855992453080514L;

    private FoodItem foodItem;
    private float counts = 0;
    private String pratice = "";
    private int state = 1; // 0已上 1菜单

    /**
     * sizemodels and tastes start null here, while the matching FoodItem fields start as empty
     * strings.
     */
    private String sizemodels; // 规格  大份 小份 之类的
    private String tastes; // 口味

    /**
     * Kept apart from the FoodItem's own price, so a line can carry a price that differs from the
     * dish record.
     */
    private float price = 0;


    public ChooseItem(){}

    /**
     * Copies the FoodItem reference, not the dish itself, so both lines point to the same FoodItem
     * and a change made through one shows through the other.
     */
    public void cloneFrom(ChooseItem chooseItem){
        this.foodItem = chooseItem.foodItem;
        this.counts = chooseItem.counts;
        this.pratice = chooseItem.pratice;
        this.state = chooseItem.state;
        this.price = chooseItem.price;

        this.sizemodels = chooseItem.sizemodels;
        this.tastes = chooseItem.tastes;
    }


    public float getCounts() {
        return counts;
    }
    public void setCounts(float counts) {
        this.counts = counts;
    }
    public String getPratice() {
        return pratice;
    }
    public void setPratice(String pratice) {
        this.pratice = pratice;
    }
    public FoodItem getFoodItem() {
        return foodItem;
    }
    public void setFoodItem(FoodItem foodItem) {
        this.foodItem = foodItem;
    }
    public int getState() {
        return state;
    }
    public void setState(int state) {
        this.state = state;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getSizemodels() {
        return sizemodels;
    }

    public void setSizemodels(String sizemodels) {
        this.sizemodels = sizemodels;
    }

    public String getTastes() {
        return tastes;
    }

    public void setTastes(String tastes) {
        this.tastes = tastes;
    }
}
