/*
 * Maps a parent contact to the ORMLite table "Parent" and replaces the stored parents with a list
 * from the server. saveParentList clears the table first, then adds one Parent per JSON element,
 * using an optional name and a required mobile number.
 */
package com.tornerex.kidharhai.db.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tornerex.kidharhai.db.DatabaseManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "Parent")
public class Parent {

    /**
     * Unlike Child, the key is generated by the database, so saveParentList and the two-argument
     * constructor leave Id unset and the insert assigns it.
     */
    @DatabaseField(generatedId=true)
    private int Id;
    @DatabaseField
    private String parentName;
    @DatabaseField
    private String parentNumber;

    public Parent() {

    }

    public Parent(String parentName, String parentNumber) {
        this.parentName = parentName;
        this.parentNumber = parentNumber;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public void saveParentList(Context context, JSONArray array) {
        try {
            // Clearing first means an empty array leaves no parents stored.
            DatabaseManager.getInstance(context).clearParents();
            JSONObject jParent;
            Parent parent;

            for (int i=0; i<array.length(); i++) {
                jParent = array.getJSONObject(i);
                parent = new Parent();
                // Both a missing name and an empty name are stored as "".
                if (jParent.optString("name") != null && !jParent.optString("name").equals("")) {
                    parent.setParentName(jParent.optString("name"));
                } else {
                    parent.setParentName("");
                }
                // "mobile" is required: a missing key throws, which ends the loop and keeps only
                // the parents already added after the clear.
                parent.setParentNumber(jParent.getString("mobile"));
                DatabaseManager.getInstance(context).addParent(parent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
