package com.esri.arcgis.discovery.admin.dataspace;

import java.util.List;

/**
 * Selects the registered data items that {@link DataspaceManager#findItems(DataItemFilter)} returns.
 */
public final class DataItemFilter {

    /**
     * Held as given, without a copy, so later changes the caller makes to the list change what the
     * filter selects.
     */
    private final List<DataItemType> types;

    private DataItemFilter(List<DataItemType> types) {
        this.types = types;
    }

    /**
     * @param types the types of the items to select; empty selects all
     */
    public static DataItemFilter newTypesOnlyFilter(List<DataItemType> types) {
        return new DataItemFilter(types);
    }

    List<DataItemType> getTypes() {
        return types;
    }
}
