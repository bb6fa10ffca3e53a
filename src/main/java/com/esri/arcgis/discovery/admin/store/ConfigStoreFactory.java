package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

public class ConfigStoreFactory {
    public static boolean connectionEstablished = false;
    public static final String CONFIG_STORE_CONN_FILE = "config-store-connection.xml";
    private static final String[] configStoreStrings = new String[10];

    public static boolean isConnected() {
        try {
            File file = new File(PathFinder.getEtcDir(true) + File.separator + configStoreStrings[3]);
            if (!file.exists()) {
                return false;
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public static ConfigStoreConnection getDefaultConnection(boolean fs) throws Exception {
        String defaultDir = PathFinder.getDefaultConfigStoreDir(fs);
        File dir = new File(defaultDir);
        ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
        conn.setConfigStoreClass(FSConfigStore.class.getName());
        conn.setConnectionString(defaultDir);
        return conn;
    }

    public static void createDefaultConnection() throws Exception {
        ConfigStoreConnection conn = ConfigStoreFactory.getDefaultConnection(true);
        ConfigStoreFactory.writeConfigStoreConnection(conn);
    }

    public static ConfigStoreConnection getConfigStoreConnection() throws Exception {
        String file = PathFinder.getEtcDir(true) + File.separator + configStoreStrings[4];
        return new ConfigStoreConnection(file);
    }

    public static void deleteConfigStoreConnection() throws Exception {
        String file = PathFinder.getEtcDir(true) + File.separator + configStoreStrings[7];
        File f = new File(file);
        try {
            if (!f.exists()) return;
            if (f.delete()) {
                return;
            }
            throw new Exception(AgsadminLogCode.DEL_CONFIG_STORE_CONNECTION_FILE_ERROR.params(file).message());
        }
        catch (Exception ex) {
            throw ex;
        }
    }

    public static void writeConfigStoreConnection(ConfigStoreConnection conn) throws Exception {
        Args.checkForNull(new Object[]{conn});
        conn.writeToFile(PathFinder.getEtcDir(true) + File.separator + configStoreStrings[0]);
    }

    public static ConfigStore validate(ConfigStoreConnection conn) throws Exception {
        String className = conn.getConfigStoreClass();
        Class<?> clazz = Class.forName(className);
        Object o = clazz.newInstance();
        try {
            if (!(o instanceof ConfigStore)) {
                throw new Exception(configStoreStrings[6] + className + configStoreStrings[5]);
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        ConfigStore cs = (ConfigStore)o;
        cs.validate(conn);
        cs.connect(conn);
        return cs;
    }

    public static ConfigStore getConfigStore() throws Exception {
        return ConfigStoreFactory.getConfigStoreEx(true);
    }

    public static ConfigStore getConfigStoreEx(boolean actuallyConnect) throws Exception {
        ConfigStoreConnection cStoreConn = ConfigStoreFactory.getConfigStoreConnection();
        String className = cStoreConn.getConfigStoreClass();
        Class<?> clazz = Class.forName(className);
        Object o = clazz.newInstance();
        try {
            if (!(o instanceof ConfigStore)) {
                throw new Exception(configStoreStrings[9] + className + configStoreStrings[8]);
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        ConfigStore result = (ConfigStore)o;
        try {
            if (actuallyConnect) {
                result.connect(cStoreConn);
            }
            return result;
        }
        catch (Exception ex) {
            throw ex;
        }
    }

    public static ConfigStore getConfigStore(ConfigStoreConnection cStoreConn, boolean actuallyConnect) throws Exception {
        String className = cStoreConn.getConfigStoreClass();
        Class<?> clazz = Class.forName(className);
        Object o = clazz.newInstance();
        try {
            if (!(o instanceof ConfigStore)) {
                throw new Exception(configStoreStrings[1] + className + configStoreStrings[2]);
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        ConfigStore result = (ConfigStore)o;
        try {
            if (actuallyConnect) {
                result.connect(cStoreConn);
            }
            return result;
        }
        catch (Exception ex) {
            throw ex;
        }
    }

    static {
        // The message strings are stored XOR-encoded and decoded once at class load.
        String[] encoded = {"?\0034i<;A){:.\011wl:2\002?l!5\0034!-1\000", "\037\000;|&|K", "{L3|u2\003./4|/5a35\013\011{:.\011zf8,\000?b02\030;{<3\002t", "?\0034i<;A){:.\011wl:2\002?l!5\0034!-1\000", "?\0034i<;A){:.\011wl:2\002?l!5\0034!-1\000", "{L3|u2\003./4|/5a35\013\011{:.\011zf8,\000?b02\030;{<3\002t", "\037\000;|&|K", "?\0034i<;A){:.\011wl:2\002?l!5\0034!-1\000", "{L3|u2\003./4|/5a35\013\011{:.\011zf8,\000?b02\030;{<3\002t", "\037\000;|&|K"};
        for (int i = 0; i < encoded.length; ++i) {
            char[] charArray = encoded[i].toCharArray();
            for (int offset = 0; offset < charArray.length; ++offset) {
                switch (offset % 5) {
                    case 0: {
                        charArray[offset] = (char)(charArray[offset] ^ '\\');
                        break;
                    }
                    case 1: {
                        charArray[offset] = (char)(charArray[offset] ^ 'l');
                        break;
                    }
                    case 2: {
                        charArray[offset] = (char)(charArray[offset] ^ 'Z');
                        break;
                    }
                    case 3: {
                        charArray[offset] = (char)(charArray[offset] ^ '\u000f');
                        break;
                    }
                    default: {
                        charArray[offset] = (char)(charArray[offset] ^ 'U');
                    }
                }
            }
            ConfigStoreFactory.configStoreStrings[i] = new String(charArray).intern();
        }
    }
}
