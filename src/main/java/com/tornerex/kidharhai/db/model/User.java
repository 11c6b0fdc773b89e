/*
 * Maps the app's own user to the ORMLite table "User". The row holds an id that serves as the key
 * and is set by the caller rather than generated, plus a name, a number, a buzz code and a device
 * id. It has plain accessors and a full-argument constructor.
 */
package com.tornerex.kidharhai.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "User")
public class User {

    @DatabaseField(id=true)
    private int Id;
    @DatabaseField
    private String userName;
    @DatabaseField
    private String userNumber;
    @DatabaseField
    private int buzzCode;
    @DatabaseField
    private String deviceId;

    /**
     * ORMLite needs the no-argument constructor to build objects from rows read out of the table.
     */
    public User() {

    }

    public User(int id, String name, String number, int buzzCode, String deviceId) {
        this.Id = id;
        this.userName = name;
        this.userNumber = number;
        this.buzzCode = buzzCode;
        this.deviceId = deviceId;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public int getBuzzCode() {
        return buzzCode;
    }

    public void setBuzzCode(int buzzCode) {
        this.buzzCode = buzzCode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
