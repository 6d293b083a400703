package com.tenmiles.helpstack.gears;

/**
 * Stand-in for HelpStack's HappyFox gear (not served): keeps the user details the app passes to
 * the help desk.
 */
public class HSHappyfoxGear {

    private String mParseUserId;
    private String mParseUserEmail;
    private String mParseUserFirstName;
    private String mParseUserLastName;

    public void setParseUserId(String id) {
        mParseUserId = id;
    }

    public void setParseUserEmail(String email) {
        mParseUserEmail = email;
    }

    public String getParseUserEmail() {
        return mParseUserEmail;
    }

    public void setParseUserFirstName(String firstName) {
        mParseUserFirstName = firstName;
    }

    public void setParseUserLastName(String lastName) {
        mParseUserLastName = lastName;
    }
}
