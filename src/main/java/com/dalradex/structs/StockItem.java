/*
 * Plain serializable record of a food id, a kuchun amount and a price.
 */
package com.dalradex.structs;

import java.io.Serializable;

//商品库存
public class StockItem implements Serializable {
    public int foodid;
    public float kuchun;
    public float price;

}
