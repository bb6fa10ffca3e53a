package com.esri.arcgis.discovery.admin.dataspace;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether a machine reaches a data item, as {@link DataspaceManager#validateItems(List)} answers:
 * <code>{"items": [{"dataItem": path, "valid": true|false}, ...]}</code>.
 */
public final class DataItemValidationResult {

    private static final String DATA_ITEM = "dataItem";
    private static final String VALID = "valid";

    private final String dataItem;
    private final boolean valid;

    DataItemValidationResult(String dataItem, boolean valid) {
        this.dataItem = dataItem;
        this.valid = valid;
    }

    /**
     * @return the path of the item
     */
    public String getDataItem() {
        return dataItem;
    }

    JSONObject toJson() {
        return new JSONObject().put(DATA_ITEM, dataItem).put(VALID, valid);
    }

    /**
     * @param results the answer of a validation
     * @return the results of the items that are not reachable
     */
    public static List<DataItemValidationResult> getAllInvalid(JSONObject results) {
        List<DataItemValidationResult> invalid = new ArrayList<>();
        // This is the array validateItems writes under the same key. getJSONArray throws when the
        // key is missing.
        JSONArray items = results.getJSONArray(DataItem.DATA_ITEMS);
        for (int i = 0; i < items.length(); i++) {
            JSONObject result = items.getJSONObject(i);
            // getBoolean throws when an entry lacks "valid". Only the false entries are kept, each
            // rebuilt with valid set to false.
            if (!result.getBoolean(VALID)) {
                invalid.add(new DataItemValidationResult(result.getString(DATA_ITEM), false));
            }
        }
        return invalid;
    }
}
