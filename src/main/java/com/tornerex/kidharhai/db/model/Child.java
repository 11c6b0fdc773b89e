/*
 * Maps a child record to the ORMLite table "Child" and copies a server JSON list of children into
 * it, replacing whatever was stored. saveChildList clears the table through DatabaseManager, then
 * builds one Child per array element and adds each one in turn.
 */
package com.tornerex.kidharhai.db.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tornerex.kidharhai.db.DatabaseManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "Child")
public class Child {

    /**
     * The key comes from the server's "id" and is not generated, so rows keep the server's
     * numbering.
     */
    @DatabaseField(id=true)
    private int Id;
    @DatabaseField
    private String childName;
    @DatabaseField
    private String childNumber;
    @DatabaseField
    private int childType;

    public Child() {

    }

    public Child(int id, String childName, String childNumber, int childType) {
        this.Id = id;
        this.childName = childName;
        this.childNumber = childNumber;
        this.childType = childType;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getChildName() {
        return childName;
    }

    public void setChildName(String childName) {
        this.childName = childName;
    }

    public String getChildNumber() {
        return childNumber;
    }

    public void setChildNumber(String childNumber) {
        this.childNumber = childNumber;
    }

    public int getChildType() {
        return childType;
    }

    public void setChildType(int childType) {
        this.childType = childType;
    }

    public void saveChildList(Context context, JSONArray childList) {
        try {
            // Clearing before the loop makes the table mirror childList, so an empty array leaves
            // no children stored.
            DatabaseManager.getInstance(context).clearChilds();
            JSONObject jChild;
            Child child;

            for (int i=0; i<childList.length(); i++) {
                jChild = childList.getJSONObject(i);
                child = new Child();
                // getInt and getString throw JSONException when a key is missing or has the wrong
                // type, which ends the loop early.
                child.setId(jChild.getInt("id"));
                child.setChildName(jChild.getString("name"));
                child.setChildNumber(jChild.getString("mobile"));
                child.setChildType(jChild.getInt("usertype"));
                DatabaseManager.getInstance(context).addChild(child);
            }
        } catch (JSONException e) {
            // Children added before the failing element stay in the table, so one bad element
            // leaves a partial list rather than the old one.
            e.printStackTrace();
        }
    }

}
