/*
 * Builds the items list of HairColor objects from a JSON array, one per element, in array order.
 */
package com.torrilor.hairapp.model;

import java.util.ArrayList;

import org.json.JSONArray;

public class ColorList {

    public ArrayList<HairColor> items = new ArrayList<>();

    public ColorList(JSONArray jsonArray) {

        for (int i = 0; i < jsonArray.length(); i++) {
            // Only an element that is not a JSON object is printed and skipped; HairColor catches
            // its own parse errors, so an entry with a bad code is still added.
            try {
                HairColor color = new HairColor(jsonArray.getJSONObject(i));
                items.add(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
