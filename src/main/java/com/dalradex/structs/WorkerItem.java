/*
 * A serializable record of one staff member: login phone and password, operator flag, type, name,
 * sex, birthday and free-form info, each with a default until it is set.
 */
package com.dalradex.structs;

import java.io.Serializable;

/** A staff member: type 0 cashier, 1 waiter, -1 no ordering terminal; sex 0 male, 1 female. */
public class WorkerItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id = -1;
    private String phone = "";
    /**
     * An int flag that starts at 0.
     */
    private int isoperator = 0;
    /**
     * Held as given; nothing here hashes or hides it.
     */
    private String password = "";
    /**
     * Starts at -1, so a new record has no ordering terminal until a type is set.
     */
    private int type = -1;
    private String name = "";
    /**
     * Starts at 0, which is male under the coding above.
     */
    private int sex = 0;
    private String birthday = "";
    private String info = "";

    public WorkerItem(){}

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getIsoperator() {
        return isoperator;
    }
    public void setIsoperator(int isoperator) {
        this.isoperator = isoperator;
    }

    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }

    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public int getSex() {
        return sex;
    }
    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }
    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getInfo() {
        return info;
    }
    public void setInfo(String info) {
        this.info = info;
    }
}
