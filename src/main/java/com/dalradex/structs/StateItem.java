/*
 * Small serializable record linking a seat id, a state and a parent id, with plain accessors.
 */
package com.dalradex.structs;

import java.io.Serializable;

public class StateItem implements Serializable
{
	private static final long serialVersionUID = -1847472061972016732L;

	private int seatid;//座席id
	private int state;//状态
	private int parentid;//父主键

	/**
	 * Every field starts at -1, so an item that was never filled in can be told apart by that
	 * value.
	 */
	public StateItem() {
		super();
		this.seatid = -1;
        this.state = -1;
        this.parentid = -1;
	}

    public int getSeatid() {
        return seatid;
    }

    public void setSeatid(int seatid) {
        this.seatid = seatid;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getParentid() {
        return parentid;
    }

    public void setParentid(int parentid) {
        this.parentid = parentid;
    }
}
