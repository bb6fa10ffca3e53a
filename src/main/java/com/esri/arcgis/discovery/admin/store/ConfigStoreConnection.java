package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import org.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

/**
 * Holds the configuration info required for communicating with config store. An
 * instance of this class can be serialized to a file or passed as a JSON string.
 * There are two formats in which a {@code ConfigStoreConnection} can be
 * represented:
 * 
 * <ul>
 * <li>XML serialized {@link Properties}. Can be deserialized to an instance of
 * {@code ConfigStoreConnection} using {@link ConfigStoreConnection#ConfigStoreConnection(String)}.
 * <li>JSON.
 * </ul>
 */
public class ConfigStoreConnection {
    public static final String TYPE = "type";
    public static final String CLASS = "class";
    public static final String CONNECTION_STRING = "connectionString";
    public static final String SITE_STAMP = "siteStamp";
    public static final String STATUS = "status";

    private ConfigStoreType storeType = null;
    private String connectionString = null;
    private String configStoreClass = null;
    private String siteStamp = null;
    private String status = null;

    private static final String[] STRINGS;

    /**
     * Constructs an instance of the specified config store type.
     * 
     * @param type
     *            Type of the config store. Cannot be {@code null}.
     */
    public ConfigStoreConnection(ConfigStoreType type) {
        // The store type is the only field set at construction. Every other field stays null until
        // its setter runs.
        Args.checkForNull(new Object[]{type});
        this.storeType = type;
    }

    /**
     * Constructs an instance of this class from the specified configuration
     * properties file. The properties file is an XML file in the format of
     * JAVA's {@link Properties}. A properties file is generated using
     * {@link ConfigStoreConnection#writeToFile(String)}.
     * 
     * @param connFilePath
     *            Path to the {@link Properties} XML file that describes the
     *            configuration store connection. Cannot be {@code null}.
     * @throws InvalidSiteException
     *             Thrown if properties file not found.
     * @throws IllegalArgumentException
     *             Thrown if required parameters are missing in the properties
     *             file.
     */
    public ConfigStoreConnection(String connFilePath) throws Exception {
        Args.checkForNull(new Object[]{connFilePath});

        FileInputStream fin = null;
        try {
            fin = new FileInputStream(connFilePath);
            Properties connProps = new Properties();
            try {
                connProps.loadFromXML(fin);
                // The two required keys are checked before any field is assigned, so a failed load
                // leaves no partly set fields behind.
                if (!connProps.containsKey(STRINGS[2]))
                    throw new IllegalArgumentException(
                            AgsadminLogCode.KEY_MISSING_IN_CONN_FILE.params(
                                    STRINGS[1]).message());
            } catch (Exception ex) {
                throw ex;
            }

            try {
                if (!connProps.containsKey(STRINGS[7]))
                    throw new IllegalArgumentException(
                            AgsadminLogCode.KEY_MISSING_IN_CONN_FILE.params(
                                    STRINGS[3]).message());
            } catch (Exception ex) {
                throw ex;
            }

            // The value is upper-cased before lookup, so the type in the file may use any case. A
            // name that is not a constant makes valueOf throw IllegalArgumentException.
            this.storeType = ConfigStoreType.valueOf(connProps.getProperty(
                    STRINGS[6]).toUpperCase());
            this.configStoreClass = connProps.getProperty(STRINGS[5]);
            this.connectionString = connProps.getProperty(STRINGS[0]);
            // The site stamp is never read here, and toProperties never writes it, so it does not
            // survive a round trip through a connection file.
            this.status = connProps.getProperty(STRINGS[4]);
        } catch (FileNotFoundException e) {
            // Only a missing file becomes InvalidSiteException. Other I/O and parse errors reach
            // the caller unchanged.
            throw new InvalidSiteException(
                    AgsadminLogCode.CONNECTION_FILE_MISSING.message(), e);
        } finally {
            // Closing happens even when loading fails. An error while closing is dropped so it
            // cannot hide the original exception.
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception ex) {
                    // ignore the error;
                }
            }
        }
    }

    /**
     * Status of the connection.
     * 
     * @return Status of this connection.
     * @see {@link #setStatus(String)}
     */
    public String getStatus() {
        return this.status;
    }

    /**
     * Sets the status of this connection.
     * 
     * @param status
     *            The status of this connection.
     * @see {@link #getStatus()}
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Type of the config store.
     * 
     * @return Config store type.
     * @see {@link ConfigStoreType}
     */
    public ConfigStoreType getType() {
        return this.storeType;
    }

    /**
     * The value may be null.
     * 
     * @return The connection string for this config store.
     * @see {@link #setConnectionString(String)}
     */
    public String getConnectionString() {
        return this.connectionString;
    }

    /**
     * Sets the fully-qualified name of the config store implementation class.
     * 
     * @param className
     *            Fully-qualified name of the implementation class. Cannot be
     *            {@code null}.
     * @see {@link #getConfigStoreClass()}
     */
    public void setConfigStoreClass(String className) {
        // The class name and connection string are checked for null, while the status and site
        // stamp setters accept null.
        Args.checkForNull(new Object[]{className});
        this.configStoreClass = className;
    }

    /**
     * Sets the connection string that this configuration store will use to
     * connect to the underlying data store.
     * 
     * @param connString
     *            Connection string for the configuration store. Cannot be
     *            {@code null}.
     * @see {@link #getConnectionString()}
     */
    public void setConnectionString(String connString) {
        Args.checkForNull(new Object[]{connString});
        this.connectionString = connString;
    }

    /**
     * Sets the site stamp of the config store.
     * 
     * @param siteStamp
     *            Site stamp for the config store.
     * @see {@link #getSiteStamp()}
     */
    public void setSiteStamp(String siteStamp) {
        this.siteStamp = siteStamp;
    }

    /**
     * Site stamp of the configuration store.
     * 
     * @return The site stamp.
     * @see {@link #setSiteStamp(String)}
     */
    public String getSiteStamp() {
        return this.siteStamp;
    }

    /**
     * Fully-qualified name of the config store implementation class.
     * 
     * @see {@link #setConfigStoreClass(String)}
     */
    public String getConfigStoreClass() {
        return this.configStoreClass;
    }

    /**
     * Returns a properties representation of this connection. This can be
     * serialized to an XML file which can fed back to the constructor using
     * {@link ConfigStoreConnection#ConfigStoreConnection(String)}.
     * 
     * @see {@link #writeToFile(String)}
     */
    public Properties toProperties() {
        Properties connProps = new Properties();
        try {
            // The store type must be set, since it is written unconditionally. The optional fields
            // are skipped when null because Properties rejects null values.
            connProps.setProperty(STRINGS[14], this.storeType.toString());
            if (this.configStoreClass != null)
                connProps.setProperty(STRINGS[15], this.configStoreClass);
            if (this.connectionString != null)
                connProps.setProperty(STRINGS[16], this.connectionString);
            if (this.status != null)
                connProps.setProperty(STRINGS[13], this.status);
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
        return connProps;
    }

    /**
     * Writes the current instance of this class to the specified connection
     * properties file in an XML format. A file generated using this function
     * can be used to instantiate this class using
     * {@link ConfigStoreConnection#ConfigStoreConnection(String)}.
     * 
     * @param connFilePath
     *            Path of the connection file that will be generated. Cannot be
     *            {@code null}.
     * @throws IOException
     *             Thrown if unable to write to the file.
     */
    public void writeToFile(String connFilePath) throws IOException {
        Args.checkForNull(new Object[]{connFilePath});

        FileOutputStream fos = null;
        try {
            // false means an existing file is overwritten rather than appended to.
            fos = new FileOutputStream(connFilePath, false);
            toProperties().storeToXML(fos, STRINGS[12]);
            fos.flush();
        } finally {
            // Errors from flush or close here are swallowed. Only failures while opening or
            // writing reach the caller.
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception ex) {
                    // No need to handle
                }
            }
        }
    }

    /**
     * Returns a JSON representation of the specified connection.
     * 
     * @return The JSONObject equivalent of {@code storeConn}.
     */
    public static JSONObject toJSON(ConfigStoreConnection storeConn) {
        Args.checkForNull(new Object[]{storeConn});

        JSONObject storeConnParams = new JSONObject();
        try {
            // With org.json, putting a null value removes the key instead of storing null, so a
            // null connection string, class name or status is simply absent from the result.
            storeConnParams.put(STRINGS[33], storeConn.getType());
            storeConnParams.put(STRINGS[31],
                    storeConn.getConnectionString());
            storeConnParams.put(STRINGS[32], storeConn.getConfigStoreClass());
            // Unlike toProperties, the JSON form carries the site stamp when it is set.
            if (storeConn.getSiteStamp() != null) {
                storeConnParams.put(STRINGS[35], storeConn.getSiteStamp());
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
        storeConnParams.put(STRINGS[34], storeConn.getStatus());
        return storeConnParams;
    }

    /**
     * Creates an instance of this class from the specified JSON string.
     * 
     * @param jsonStoreConn
     *            The input JSON string. Cannot be {@code null}.
     * @throws Exception
     *             Thrown if supplied JSON is invalid.
     */
    public static ConfigStoreConnection fromJSONString(String jsonStoreConn)
            throws Exception {
        Args.checkForNull(new Object[]{jsonStoreConn});

        // Malformed JSON fails here, before any key is checked.
        JSONObject storeConnParams = new JSONObject(jsonStoreConn);
        final String storeTypeName;
        final String className;
        final String connStr;

        try {
            // The key tested by has and the key read by getString are separate table entries. They
            // must decode to the same text, or getString throws even when has succeeds.
            if (storeConnParams.has(STRINGS[28])) {
                storeTypeName = storeConnParams.getString(STRINGS[25]);
            } else
                throw new Exception(
                        AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(
                                STRINGS[24]).message());
        } catch (Exception e) {
            throw e;
        }

        try {
            // The connection string is required. The class name, site stamp and status below are
            // optional.
            if (storeConnParams.has(STRINGS[30])) {
                connStr = storeConnParams.getString(STRINGS[19]);
            } else
                throw new Exception(
                        AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(
                                STRINGS[22]).message());
        } catch (Exception e) {
            throw e;
        }

        ConfigStoreType storeType;
        try {
            // Unlike the file constructor, the type name is not upper-cased, so it must match an
            // enum constant exactly.
            storeType = ConfigStoreType.valueOf(storeTypeName);
        } catch (Exception e) {
            String validValues = "";
            for (ConfigStoreType type : ConfigStoreType.values()) {
                // Every constant is followed by the separator, so the list in the message ends
                // with one.
                validValues += type + STRINGS[29];
            }
            throw new Exception(
                    AgsadminLogCode.INVALID_CONFIG_STORE_TYPE.params(
                            STRINGS[26], validValues).message());
        }
        ConfigStoreConnection storeConn = new ConfigStoreConnection(storeType);
        try {
            storeConn.setConnectionString(connStr);
            if (storeConnParams.has(STRINGS[18])) {
                className = storeConnParams.getString(STRINGS[23]);
                storeConn.setConfigStoreClass(className);
            }
        } catch (Exception ex) {
            throw ex;
        }

        try {
            if (storeConnParams.has(STRINGS[21])) {
                String siteStamp = storeConnParams
                        .getString(STRINGS[27]);
                storeConn.setSiteStamp(siteStamp);
            }
        } catch (Exception ex) {
            throw ex;
        }

        try {
            if (storeConnParams.has(STRINGS[17])) {
                String status = storeConnParams
                        .getString(STRINGS[20]);
                storeConn.setStatus(status);
            }
        } catch (Exception ex) {
            throw ex;
        }
        return storeConn;
    }

    /**
     * Checks if the input object is equal to the current instance.
     * 
     * @param obj
     *            Object for which the current instance is being tested for
     *            equality.
     * @return {@code true} if current instance is considered equal to
     *         {@code obj}. If input {@code obj} is not a
     *         {@code ConfigStoreConnection}, returns false.
     * @see {@link Object#equals(Object)}
     */
    @Override
    public boolean equals(Object obj) {
        try {
            if (obj instanceof ConfigStoreConnection == false) {
                return false;
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        }

        ConfigStoreConnection connection = (ConfigStoreConnection) obj;
        try {
            // A null class name on both sides counts as a match. A null on this side only fails,
            // because equalsIgnoreCase(null) returns false.
            if (connection.getConfigStoreClass() == null ? this.configStoreClass != null
                    : !connection.getConfigStoreClass().equalsIgnoreCase(this.configStoreClass)) {
                return false;
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        }

        try {
            if (this.getType() != connection.getType()) {
                return false;
            }

            // Both types are equal at this point, so switching on this side's type covers the
            // other side too.
            switch (this.getType()) {
            case FILESYSTEM:
                // check the class name
                try {
                    // Any FILESYSTEM connection that fails one of these three checks drops out of
                    // the switch to the plain connection string comparison below.
                    if (!FSConfigStore.class.getName().equals(
                            this.getConfigStoreClass())) {
                        break;
                    }
                } catch (IllegalArgumentException ex) {
                    throw ex;
                }

                try {
                    // Case-sensitive, whereas the earlier class check ignored case, so class names
                    // that differ only in case end up at the connection string comparison.
                    if (!this.getConfigStoreClass().equals(
                            connection.getConfigStoreClass())) {
                        break;
                    }
                } catch (IllegalArgumentException ex) {
                    throw ex;
                }

                // now verify the files
                try {
                    if (this.getSiteStamp() == null)
                        break;
                } catch (IllegalArgumentException ex) {
                    throw ex;
                }

                // When this path is reached, equality depends on two files existing on disk, not
                // on the connection strings being equal.
                File curVerFile;
                try {
                    curVerFile = new File(this.getConnectionString()
                            + File.separator
                            + STRINGS[9]
                            + File.separator + this.getSiteStamp()
                            + STRINGS[11]);
                    if (!curVerFile.exists()) {
                        return false;
                    }
                } catch (IllegalArgumentException ex) {
                    throw ex;
                }

                File newVerFile;
                try {
                    // Built from the other connection's directory but from this instance's site
                    // stamp; the other side's stamp is never read.
                    newVerFile = new File(connection.getConnectionString()
                            + File.separator
                            + STRINGS[10]
                            + File.separator + this.getSiteStamp()
                            + STRINGS[8]);
                    if (!newVerFile.exists()) {
                        return false;
                    }
                } catch (IllegalArgumentException ex) {
                    throw ex;
                }
                return true;

            default:
                break;
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        }

        try {
            if (!connection.getConnectionString().equalsIgnoreCase(
                    this.connectionString)) {
                return false;
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
        return true;
    }

    /**
     * Hashes the fields that {@link #equals(Object)} compares in every case:
     * the class name, without case.
     */
    @Override
    public int hashCode() {
        // Locale.ROOT keeps the hash independent of the default locale, so two names that
        // equalsIgnoreCase accepts keep the same hash on any machine.
        return this.configStoreClass == null ? 0
                : this.configStoreClass.toLowerCase(Locale.ROOT).hashCode();
    }

    // Encoded string table, decoded once at class load.
    static {
        // Entries are looked up only by position, so inserting or removing one shifts every
        // STRINGS index used in this class.
        String[] encoded = {
                "\031yKT\001\031bLU\012)bWS\012\035", "\016oU_", "\016oU_", "\031yKT\001\031bLU\012)bWS\012\035", "\011bDN\021\011", "\031zDI\027", "\016oU_", "\031yKT\001\031bLU\012)bWS\012\035", "TeQ[\011\012", "\011bDW\024\011",
                "\011bDW\024\011", "TeQ[\011\012", "9yK\\\015\035cW[\020\023yK\032\027\016yW_D\031yKT\001\031bLU\012", "\011bDN\021\011", "\016oU_", "\031zDI\027", "\031yKT\001\031bLU\012)bWS\012\035", "\011bDN\021\011", "\031zDI\027", "\031yKT\001\031bLU\012)bWS\012\035",
                "\011bDN\021\011", "\011\177Q_7\016wHJ", "\031yKT\001\031bLU\012)bWS\012\035", "\031zDI\027", "\016oU_", "\016oU_", "\016oU_", "\011\177Q_7\016wHJ", "\016oU_", "V6",
                "\031yKT\001\031bLU\012)bWS\012\035", "\031yKT\001\031bLU\012)bWS\012\035", "\031zDI\027", "\016oU_", "\011bDN\021\011", "\011\177Q_7\016wHJ"
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        // Assigned once, after every entry is decoded, so STRINGS is never seen partly filled.
        STRINGS = decoded;
    }

    /**
     * XOR is its own inverse, so a new table entry is encoded with the same masks. The mask
     * repeats every five characters: index 7 uses 7 % 5 = 2, mask 37, and index 5 uses mask 122
     * again, like index 0.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 122;
                break;
            case 1:
                mask = 22;
                break;
            case 2:
                mask = 37;
                break;
            case 3:
                mask = 58;
                break;
            default:
                mask = 100;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interned, so equal entries in the table decode to the same String instance.
        return new String(chars).intern();
    }
}
