/*
 * Floor record with id, name and info whose equality, hash and order all depend on id alone.
 */
package com.dalradex.structs;

import java.io.Serializable;

public class FloorItem implements Comparable<FloorItem>,Serializable {

    private static final long serialVersionUID = -434949146637282036L;

    private int id = -1;
    private String name = null;
    private String info = null;


    public FloorItem(){}
    /**
     * Two FloorItems with the same id are equal even if name or info differ; any other object
     * falls back to Object's identity check.
     */
    @Override
    public boolean equals(Object o){
        if(o instanceof FloorItem){
            FloorItem ftItem = (FloorItem)o;
            return this.id == ftItem.getId();
        }else{
            return super.equals(o);
        }
    }
    @Override
    public int hashCode() {
        // Returning id keeps hashCode consistent with equals.
        return this.id;
    }
    /**
     * Sorts by id ascending, for example id 2 before id 5, which matches equals.
     */
    @Override
    public int compareTo(FloorItem ftItem) {

        Integer thisTypeId = this.id;
        Integer otherTypeId = ftItem.getId();
        return thisTypeId.compareTo(otherTypeId);
    }


    /**
     * Copies all three fields from the given item.
     */
    public void cloneFrom(FloorItem fItem){
        this.id = fItem.id;
        this.name = fItem.name;
        this.info = fItem.info;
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
