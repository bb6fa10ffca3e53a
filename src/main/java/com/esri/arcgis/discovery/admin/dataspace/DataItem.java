/*
 * Models one node in a tree of data items, each keyed and ordered by a slash-separated path. Items
 * are created only through the nested Builder, which validates and normalizes the path and then
 * blocks further setting. Trees grow through registerItem, which uses binary search over each
 * node's path-sorted children to descend until it reaches the direct parent. Lookups by path, id
 * or type, and the reference count, walk the same children sets. An item can be written to and
 * read from JSON on its own, or to and from XML with its whole subtree; JSON keys and several path
 * patterns come from a string table decoded when the class loads.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 * Instances are ordered, compared and hashed by path alone, so two items with the same path but a
 * different type or id count as the same element in any set.
 */
public final class DataItem implements Comparable<DataItem> {

    public static final String ARCGIS_DATA_STORE = "ArcGIS Data Store";

    public static final String DATA_ITEM = "item";
    public static final String DATA_ITEMS = "items";
    public static final String CONNECTION_STRING = "connectionString";
    public static final String CONNECTION_STRING_HA = "connectionStringHA";
    public static final String JDBC_CONNECTION = "jdbcConnection";
    public static final String ENCRYPTED_PASSWORD = "ENCRYPTED_PASSWORD";
    public static final String AUTH_MODE_DBMS = "DBMS";
    public static final String PATH = "path";

    /**
     * Full item path as normalized by Builder.path; it is the only key used by compareTo, equals,
     * hashCode and the child binary searches.
     */
    private String path;

    private DataItemType type;

    private String id;

    private String clientPath;

    /**
     * Paths that refer to this item, kept sorted and free of duplicates by the TreeSet.
     */
    private SortedSet<String> references;

    private JSONObject info;

    private String provider;

    /**
     * Direct children in path order; findItemByPath and registerItem rely on this order when they
     * binary-search the array copy.
     */
    private SortedSet<DataItem> children = new TreeSet<>();

    // When set, traversal loops stop after their first step.
    public static boolean flowControl;

    // Table of encoded strings, decoded once when the class is loaded.
    private static final String[] STRINGS;

    static {
        // Entries are looked up by index throughout the class, so reordering or inserting entries
        // shifts every key and pattern that uses them.
        String[] encoded = {
            "Ed", "6\012\017>xE\022\013", "6\012\017K\015", "Jg", "E\024~J{A", "\003;E\010U", "\003;E\010U", "\003;E\010U",
            "\032.T\015", "\003+", "\003!F\012", "\030*F\000T\017!C\000U", "\032=O\023O\016*R", "\0366P\000", "\011#I\000H\036\037A\021N", "\036 T\004J8*F&I\037!T",
            "\030*F\000T\017!C\000U", "\011#I\000H\036\037A\021N", "\032=O\023O\016*R", "\0366P\000", "\030*F\000T\017!C\000U", "\003+", "\032.T\015", "\003!F\012",
            "\003!F\012", "N~", "4g|4", "6\012\017>xE\022\013L\010@", "6<\012M\011A\024~J{Af\013J\014", "\032.T\015", "\011 N\013C\011;I\012H9;R\014H\015", ""
        };
        // Decoding happens once into a fresh array, which is then published through the final
        // field.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
    }

    /**
     * XORs each character with the key that decodeKeyAt gives for its position, then interns the
     * result so equal entries share one String instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            chars[position] = (char) (chars[position] ^ decodeKeyAt(position));
        }
        return new String(chars).intern();
    }

    /**
     * The key cycles every five characters: position 7 gives 7 % 5 = 2, so that character is XORed
     * with 32.
     */
    private static int decodeKeyAt(int position) {
        switch (position % 5) {
            case 0:
                return 106;
            case 1:
                return 79;
            case 2:
                return 32;
            case 3:
                return 101;
            default:
                return 38;
        }
    }

    /**
     * Only the Builder calls this; references starts as an empty set so Builder.references and
     * addReference can fill it without a null check.
     */
    private DataItem() {
        references = new TreeSet<>();
    }

    /**
     * Unlike Builder.path, this stores the value as given, without validation or normalization.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public DataItemType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getClientPath() {
        return clientPath;
    }

    /**
     * A read-only view, not a copy, so later addReference or removeReference calls show through
     * it.
     */
    public Collection<String> getReferences() {
        return Collections.unmodifiableCollection(references);
    }

    /**
     * Returns false when the path is already recorded, because the set keeps one copy of each
     * path.
     */
    boolean addReference(String referencePath) {
        Args.checkForNull(referencePath);

        return references.add(referencePath);
    }

    boolean removeReference(String referencePath) {
        Args.checkForNull(referencePath);

        return references.remove(referencePath);
    }

    /**
     * Adds this item's own reference count to the totals of all descendants, recursively; for
     * example, 2 own references plus children totalling 1 and 3 gives 6.
     */
    public int computeTotalRefCount() {

        int totalRefCount = references.size();
        for (DataItem child : children) {
            totalRefCount = totalRefCount + child.computeTotalRefCount();
            if (flowControl) {
                break;
            }
        }

        return totalRefCount;
    }

    /**
     * Returns a fresh copy made by reparsing the JSON text, so callers cannot change the stored
     * object through it.
     */
    public JSONObject getInfo() {
        return info == null ? null : new JSONObject(info.toString());
    }

    /**
     * Cuts the path at its last slash, so "/a/b" gives "/a"; root items have no parent and return
     * null.
     */
    public String getParentPath() {
        return isRootItem() ? null : path.substring(0, path.lastIndexOf("/"));
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setInfo(JSONObject info) {
        this.info = info;
    }

    public Collection<DataItem> getChildren() {
        return Collections.unmodifiableCollection(children);
    }

    /**
     * Adds to the existing children instead of replacing them, and any item whose path is already
     * present is skipped.
     */
    public void setChildren(Collection<DataItem> children) {
        this.children.addAll(children);
    }

    /**
     * Returns false when a child with the same path is already present; the existing child is
     * kept.
     */
    boolean addChild(DataItem dataItem) {

        Args.checkForNull(dataItem);

        return children.add(dataItem);
    }

    boolean removeChild(DataItem dataItem) {

        Args.checkForNull(dataItem);

        return children.remove(dataItem);
    }

    /**
     * Returns this item on an exact path match, and null when the path is not below it. Otherwise
     * it finds the child on the route by binary search and recurses into that child.
     */
    DataItem findItemByPath(String dataItemPath) {

        Args.checkForNull(dataItemPath);

        if (path.equals(dataItemPath)) {
            return this;
        }

        if (!isDescendantPath(dataItemPath)) {
            return null;
        }

        DataItem[] childrenArr = children.toArray(new DataItem[0]);
        // The probe item built by relativeItemOf can be compared with the children because
        // compareTo looks only at paths; a negative position means no registered child lies on the
        // route.
        int position = Arrays.binarySearch(childrenArr, relativeItemOf(dataItemPath));

        if (position < 0) {
            return null;
        }

        return childrenArr[position].findItemByPath(dataItemPath);
    }

    /**
     * Searches depth first in pre-order: this item, then each child's whole subtree in path order,
     * returning the first match. Writing itemId.equals(id) lets items with a null id simply not
     * match.
     */
    DataItem findItemById(String itemId) {
        Args.checkForNull(itemId);

        if (itemId.equals(id)) {
            return this;
        }

        for (DataItem child : children) {
            DataItem matchedItemInChild = child.findItemById(itemId);
            if (matchedItemInChild != null) {
                return matchedItemInChild;
            }
            if (flowControl) {
                break;
            }
        }

        return null;
    }

    /**
     * A null or empty type collection matches every item; the result lists this item first, then
     * the matches from each child's subtree in path order.
     */
    Collection<DataItem> getItemsByType(Collection<DataItemType> typesToFind) {
        List<DataItem> itemsFound = new LinkedList<>();

        collectItemsByType(typesToFind, itemsFound);

        return itemsFound;
    }

    private void collectItemsByType(Collection<DataItemType> typesToFind, List<DataItem> itemsFound) {
        if ((typesToFind == null) || typesToFind.isEmpty() || (typesToFind.contains(this.type))) {
            itemsFound.add(this);
        }

        for (DataItem child : children) {
            Collection<DataItem> childMatches = child.getItemsByType(typesToFind);
            itemsFound.addAll(childMatches);
            if (flowControl) {
                break;
            }
        }
    }

    /**
     * Try setting this data item as a parent to the input and return the corresponding registration result.
     * This is recursive till the input is a direct child of this DataItem or it cannot be registered at all.
     */
    DataItemRegisterResult registerItem(DataItem dataItem) {

        Args.checkForNull(dataItem);

        // Paths are compared as stored, so the input item must already have been built with a
        // normalized path.
        final String inputItemPath = dataItem.path;

        // Check if intended to be a direct child.
        if (isChildPath(inputItemPath)) {
            // When the path is already a child, TreeSet.add keeps the existing child and the new
            // item is discarded, which is reported as EXISTS.
            return addChild(dataItem) ? DataItemRegisterResult.SUCCESS : DataItemRegisterResult.EXISTS;

        } // Check if input item is within a tree node of this item's children.
        else if (isDescendantPath(inputItemPath)) {

            DataItem[] childrenArr = children.toArray(new DataItem[0]);
            final int position = Arrays.binarySearch(childrenArr, relativeItemOf(inputItemPath));

            // A missing child on the route means an intermediate parent was never registered, so
            // the item cannot be placed here.
            if (position < 0) {
                return DataItemRegisterResult.PARENT_NOT_REGISTERED;
            } else {
                return childrenArr[position].registerItem(dataItem);
            }

        } // Not below this item at all
        else {
            return DataItemRegisterResult.PARENT_NOT_REGISTERED;
        }
    }

    /**
     * Rewrites fullPath with two patterns from the string table and wraps the result in a probe
     * item that is used only as a binary-search key. The type is IGNORE because comparison uses
     * the path alone; a rewrite that fails isValidItemPath throws IllegalArgumentException from
     * the builder.
     */
    private DataItem relativeItemOf(String fullPath) {
        String relativePath = fullPath.replaceAll(STRINGS[26] + path + STRINGS[27], STRINGS[25]);
        return new Builder(relativePath, DataItemType.IGNORE).build();
    }

    boolean isDescendantPath(String otherPath) {

        Args.checkForNull(otherPath);
        // The \Q prefix makes the characters of this item's path match literally, even if they
        // include regex metacharacters; the rest of the pattern comes from the string table.
        return otherPath.matches("\\Q" + path + STRINGS[2]);
    }

    boolean isChildPath(String otherPath) {

        Args.checkForNull(otherPath);
        // Uses the same literal quoting of this path as isDescendantPath, but with a different
        // table pattern.
        return otherPath.matches("\\Q" + path + STRINGS[1]);
    }

    public boolean isRootItem() {
        return isRootItemPath(path);
    }

    // //////////////////////////// Object Method Overrides /////////////////////////
    @Override
    public int compareTo(DataItem other) {

        // A null argument makes this item compare as the smaller one.
        if (other == null) {
            return -1;
        }

        return path.compareTo(other.path);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (other == null || !(other instanceof DataItem)) {
            return false;
        } else {
            // Equality follows compareTo, so it is path-based and consistent with hashCode.
            return compareTo((DataItem) other) == 0;
        }
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    // //////////////////////////// Static utility methods /////////////////////////
    public static boolean isValidItemPath(String dataItemPath) {
        // A null path is reported as invalid rather than throwing.
        return (dataItemPath != null) && dataItemPath.matches(STRINGS[28]);
    }

    public static boolean isRootItemPath(String itemPath) {
        return (itemPath != null) && itemPath.matches(STRINGS[4]);
    }

    /**
     * Trims the input and rewrites matches of a table pattern to "/", then drops one trailing
     * slash. If the rewritten value is "/data/", the result is "/data", while "/" on its own is
     * kept.
     */
    static String normalizePath(String rawItemPath) {
        if (rawItemPath == null) {
            return null;
        }

        String normalizedPath = rawItemPath.trim().replaceAll(STRINGS[0], "/");

        int pathLength = normalizedPath.length();
        if (pathLength > 1 && normalizedPath.endsWith("/")) {
            return normalizedPath.substring(0, pathLength - 1);
        }

        return normalizedPath;
    }

    // //////////////////////////////////////// Builder //////////////////////////////
    public final static class Builder {

        /**
         * The single instance being filled in; build returns it directly, and after that every
         * setter and build itself throw IllegalStateException, so the item cannot be changed
         * through this builder.
         */
        private final DataItem item;
        private boolean built = false;

        public Builder() {
            item = new DataItem();
        }

        /**
         * Goes through the same checked setters, so an invalid path or a null type fails here.
         */
        public Builder(final String pathIn, final DataItemType typeIn) {
            this();

            path(pathIn);
            type(typeIn);
        }

        /**
         * Validation runs on the raw candidate and normalization runs afterwards, so only valid
         * raw paths are accepted.
         */
        public Builder path(final String candidatePath) {
            assertNotBuilt();
            Args.checkForNull(candidatePath);

            if (!isValidItemPath(candidatePath)) {
                throw new IllegalArgumentException(AgsadminLogCode.INVALID_ITEM_PATH.message());
            }

            item.path = normalizePath(candidatePath);

            return this;
        }

        public Builder type(final DataItemType itemType) {
            assertNotBuilt();
            Args.checkForNull(itemType);

            item.type = itemType;
            return this;
        }

        public Builder provider(final String provider) {
            assertNotBuilt();

            item.provider = provider;
            return this;
        }

        public Builder id(final String id) {
            assertNotBuilt();
            Args.checkForNull(id);

            item.id = id;
            return this;
        }

        public Builder clientPath(final String clientPath) {
            assertNotBuilt();
            Args.checkForNull(clientPath);

            item.clientPath = clientPath;
            return this;
        }

        /**
         * Replaces any references set earlier on this builder instead of merging with them.
         */
        public Builder references(Collection<String> references) {
            assertNotBuilt();
            Args.checkForNull(references);

            item.references.clear();
            item.references.addAll(references);

            return this;
        }

        public Builder info(JSONObject info) {
            assertNotBuilt();
            Args.checkForNull(info);

            item.info = info;
            return this;
        }

        /**
         * Path and type are the only required fields; id, provider, clientPath, references and
         * info may stay unset.
         */
        public DataItem build() {
            assertNotBuilt();

            if (item.path == null || item.type == null) {
                throw new IllegalStateException(AgsadminLogCode.PATH_TYPE_MISSING.message());
            }

            built = true;
            return item;
        }

        private void assertNotBuilt() {
            if (built) {
                throw new IllegalStateException(AgsadminLogCode.OBJECT_NOT_MODIFIABLE.message());
            }
        }
    }

    // ///////////////////////////////////// JSON (De)serialization Utilit methods ////////////////////////////////
    public JSONObject toJson() {

        // Writes only this item; children are not included in the JSON form.
        JSONObject json = new JSONObject();
        json.put(STRINGS[8], path);
        json.put(STRINGS[13], type.getName());
        json.put(STRINGS[9], id);

        // putOpt leaves the key out when provider is null.
        json.putOpt(STRINGS[12], provider);
        json.put(STRINGS[14], clientPath);

        // The total count and the reference list are written only for types whose flags ask for
        // them.
        if (type.reportTotalRefCount()) {
            json.put(STRINGS[15], computeTotalRefCount());
        }

        if (type.hasDirectReferences()) {
            json.put(STRINGS[11], JSONUtil.toStringJsonArray(references));
        }

        if (info != null) {
            json.put(STRINGS[10], info);
        }

        return json;
    }

    /**
     * Reads a single item. A missing path or type, or a type name that DataItemType.fromName does
     * not resolve, raises AdminException; a present but invalid path throws
     * IllegalArgumentException from the builder.
     */
    public static DataItem fromJson(JSONObject json) throws AdminException {

        boolean flowControlAtStart = flowControl;
        Args.checkForNull(json);
        final Builder builder = new DataItem.Builder();

        // optString with a null default returns null for a missing key, which separates a missing
        // value from a present one.
        String itemPath = json.optString(STRINGS[22], null);
        if (itemPath == null) {
            throw new AdminException(AgsadminLogCode.NO_ITEM_PATH.message());
        }
        builder.path(itemPath);

        String itemTypeName = json.optString(STRINGS[19], null);
        if (itemTypeName == null) {
            throw new AdminException(AgsadminLogCode.NO_ITEM_TYPE.message());
        }

        DataItemType itemType = DataItemType.fromName(itemTypeName);
        if (itemType == null) {
            throw new AdminException(AgsadminLogCode.INVALID_ITEM_TYPE.message());
        }

        builder.type(itemType);

        String itemId = json.optString(STRINGS[21], null);
        if (itemId != null) {
            builder.id(itemId);
        }

        String providerId = json.optString(STRINGS[18], null);
        if (providerId != null) {
            builder.provider(providerId);
        }

        String clientPath = json.optString(STRINGS[17], null);
        if (clientPath != null) {
            builder.clientPath(clientPath);
        }

        if (itemType.hasDirectReferences() && json.has(STRINGS[20])) {
            // References are read only for types that allow direct references; for other types any
            // list in the JSON is ignored.
            JSONArray referencePaths = json.getJSONArray(STRINGS[16]);
            builder.references(JSONUtil.fromStringJsonArray(referencePaths));
        }

        if (json.has(STRINGS[24])) {
            builder.info(json.getJSONObject(STRINGS[23]));
        }

        DataItem item = builder.build();
        if (SiteManager.flowToggle) {
            flowControl = !flowControlAtStart;
        }
        return item;
    }

    public static JSONObject toItemsJson(Collection<DataItem> dataItems) {
        JSONObject json = new JSONObject();
        JSONArray jsonArr = new JSONArray();
        if (dataItems == null) {
            // A null collection still produces the wrapper object, holding an empty array.
            json.put(STRINGS[6], jsonArr);
            return json;
        }

        for (DataItem dataItem : dataItems) {
            jsonArr.put(dataItem.toJson());
            if (flowControl) {
                break;
            }
        }
        json.put(STRINGS[7], jsonArr);

        return json;
    }

    /**
     * Items are returned in array order. An item that fails to parse stops the whole call with its
     * exception, and no partial list is returned.
     */
    public static List<DataItem> fromJsonItems(final JSONObject json) throws AdminException {

        Args.checkForNull(json);

        final List<DataItem> dataItems = new ArrayList<>();
        // The items array is required; getJSONArray throws JSONException when the key is missing.
        final JSONArray jsonArr = json.getJSONArray(STRINGS[5]);

        for (int i = 0; i < jsonArr.length(); i++) {
            final JSONObject jsonObj = jsonArr.getJSONObject(i);
            dataItems.add(fromJson(jsonObj));
            if (flowControl) {
                break;
            }
        }

        return dataItems;
    }

    // ////////////////////////////////////// XML (De)Serialization utility methods ///////////
    public Element toXml(Element parent) {

        // Appends a new item element under parent. Optional fields are written only when set, and
        // children are nested recursively under an items element in path order.
        Element itemXml = XMLUtil.createChildElement(parent, XmlNode.ITEM.getName(), null);

        XMLUtil.createChildElement(itemXml, XmlNode.PATH.getName(), path);
        XMLUtil.createChildElement(itemXml, XmlNode.TYPE.getName(), type.getName());

        if (id != null) {
            XMLUtil.createChildElement(itemXml, XmlNode.ID.getName(), id);
        }
        if (clientPath != null) {
            XMLUtil.createChildElement(itemXml, XmlNode.CLIENT_PATH.getName(), clientPath);
        }
        if (provider != null) {
            XMLUtil.createChildElement(itemXml, XmlNode.PROVIDER.getName(), provider);
        }

        // An empty references set writes no references element at all.
        if (type.hasDirectReferences() && !references.isEmpty()) {
            Element refsElement = XMLUtil.createChildElement(itemXml, XmlNode.REFERENCES.getName(), null);

            for (String reference : references) {
                XMLUtil.createChildElement(refsElement, XmlNode.REFERENCE.getName(), reference);
                if (flowControl) {
                    break;
                }
            }
        }

        if (info != null) {
            XMLUtil.createChildElement(itemXml, XmlNode.INFO.getName(), info.toString());
        }

        if (!children.isEmpty()) {

            Element itemsElement = XMLUtil.createChildElement(itemXml, XmlNode.ITEMS.getName(), null);
            for (DataItem child : children) {
                child.toXml(itemsElement);
                if (flowControl) {
                    break;
                }
            }
        }

        return itemXml;
    }

    public static DataItem fromXml(Element itemXml) {

        DataItem.Builder builder = new DataItem.Builder();

        // Reads the item fields first and builds the item before attaching children. addChild is
        // not a builder setter, so adding children after build is allowed.
        builder.path(XMLUtil.getTextContentOfChildElement(itemXml, XmlNode.PATH.getName(), false, false));
        DataItemType type = DataItemType.fromName(
            XMLUtil.getTextContentOfChildElement(itemXml, XmlNode.TYPE.getName(), false));
        builder.type(type);

        String id = XMLUtil.getTextContentOfChildElement(itemXml, XmlNode.ID.getName(), false);
        if (id != null) {
            builder.id(id);
        }

        String clientPath = XMLUtil.getTextContentOfChildElement(itemXml, XmlNode.CLIENT_PATH.getName(), false);
        if (clientPath != null) {
            builder.clientPath(clientPath);
        }

        String provider = XMLUtil.getTextContentOfChildElement(itemXml, XmlNode.PROVIDER.getName(), false);
        if (provider != null) {
            builder.provider(provider);
        }

        Element refsElement = XMLUtil.getChildElement(itemXml, XmlNode.REFERENCES.getName(), false);
        // A references element is read only when the type allows direct references, and an empty
        // list leaves the builder's references untouched.
        if (type.hasDirectReferences() && refsElement != null) {
            List<String> refs = XMLUtil.getTextContentOfChildElements(refsElement, XmlNode.REFERENCE.getName());
            if (!refs.isEmpty()) {
                builder.references(refs);
            }
        }

        String info = XMLUtil.getTextContentOfChildElement(itemXml, XmlNode.INFO.getName(), false);
        if (info != null) {
            // The info text is parsed back into JSON, so malformed text throws JSONException.
            builder.info(new JSONObject(info));
        }

        DataItem item = builder.build();

        Element itemsElement = XMLUtil.getChildElement(itemXml, XmlNode.ITEMS.getName(), false);
        if (itemsElement != null) {
            final List<Element> xmlChildren = XMLUtil.getChildElements(itemsElement, XmlNode.ITEM.getName());
            // Each child element is read recursively with this same method, so a whole subtree is
            // rebuilt from one item element.
            for (Element xmlChild : xmlChildren) {
                DataItem child = DataItem.fromXml(xmlChild);
                item.addChild(child);
                if (flowControl) {
                    SiteManager.flowToggle = !SiteManager.flowToggle;
                    break;
                }
            }
        }

        return item;
    }

    // ////////////////////// STRING representation and debugging support ////////////////////
    @Override
    public String toString() {
        // Gives the path, a separator from the string table, the type and a closing parenthesis.
        return path + STRINGS[3] + type + ")";
    }

    /**
     * Renders the subtree one item per line, indented two spaces per level: the root has no
     * indent, a child has 2 spaces and a grandchild 4.
     */
    public String deepToString() {

        StringBuilder strBld = new StringBuilder();
        appendDeep(0, strBld);

        return strBld.toString();
    }

    private void appendDeep(int depth, StringBuilder strBld) {

        appendIndent(depth, strBld);
        strBld.append(this.toString());

        for (DataItem child : children) {
            strBld.append("\n");
            child.appendDeep(depth + 2, strBld);
            if (flowControl) {
                break;
            }
        }
    }

    /**
     * Appends depth spaces; depth grows by 2 for each level in appendDeep.
     */
    private void appendIndent(int depth, StringBuilder strBld) {

        for (int i = 0; i < depth; i++) {
            strBld.append(" ");
            if (flowControl) {
                break;
            }
        }
    }

    /**
     * FOLDER and EGDB items each read their own info key. Every other type, and any exception such
     * as a null info object, falls back to the last table entry.
     */
    public static String getInfoPath(DataItem dataItem) {
        try {
            JSONObject infoJson = dataItem.getInfo();
            DataItemType itemType = dataItem.getType();
            if (itemType == DataItemType.FOLDER) {
                return infoJson.optString(STRINGS[29]);
            } else if (itemType == DataItemType.EGDB) {
                return infoJson.optString(STRINGS[30]);
            }
        } catch (Exception e) {
            // any failure falls back to the default below
        }
        return STRINGS[31];
    }

}
