package com.melmelio.core.model;

import java.util.Date;

/**
 * One entry of a device's action history: when it happened and the label of the state reached.
 */
public class ActionHistory {

    private Date date;
    private String value;

    public ActionHistory(Date date, String value) {
        this.date = date;
        this.value = value;
    }

    public Date getDate() {
        return date;
    }

    public String getValue() {
        return value;
    }
}
