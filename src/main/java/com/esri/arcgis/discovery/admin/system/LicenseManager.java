/*
 * Reads the server's license key-code data from disk, builds a cached License from it, and uses
 * that license to decide which service and extension types this server may offer. queryLicenses is
 * the central path: it checks that the key-code file exists, re-parses a CSV of license rows only
 * when the file's modification time has advanced, and hands each row to a License setter chosen by
 * component name. The two checking and two filtering methods each call queryLicenses and allow
 * everything unless the license reports the basic edition. Every literal file name, format and key
 * is read by index from _lookup, which the static block fills through decode.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.CSVUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LicenseManager
{
    /**
     * Each instance builds its own admin logger from the default log, etc and stats directories.
     */
    private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    private File keyCodesFile = null;
    /**
     * Modification time of keyCodesFile at the last successful parse start; zero forces the first
     * queryLicenses call to parse.
     */
    private long lastModified = 0;
	private License currentLicense;
	/**
	 * Static, yet reassigned by every constructor run; used as the expiration date for rows whose
	 * date column holds the no-expiry token.
	 */
	public  static  Date distantFuture;
	public  static final String SERVER_LICENSE_NAME = "ArcGIS Server";

	//Instantiation-on-demand
	private static class InstanceHolder
	{
		/**
		 * The holder class is initialized only on the first getInstance call, which gives lazy,
		 * thread-safe creation of the shared instance.
		 */
		private final static LicenseManager instance = new LicenseManager();
	}

	public static LicenseManager getInstance()
	{
		return InstanceHolder.instance;
	}

    public LicenseManager()
	{
        try {
            // The date is parsed before the file is set, so a ParseException skips both
            // assignments and leaves keyCodesFile null.
            distantFuture = new SimpleDateFormat(_lookup[3], Locale.US).parse(_lookup[2]);
            keyCodesFile = new File(PathFinder.getKeyCodesDir(_lookup[4]) + File.separator + _lookup[1]);
        } catch (ParseException e) {
            e.printStackTrace();
        }
	}

	/**
	 * @return the licence of this server's version on this machine
	 * @throws AdminException if this machine is not licensed
	 */
	public License queryLicensesLocal() throws AdminException
	{
		return queryLicenses(_lookup[0]);
	}

	/**
	 * Returns true only when the key-code text for ver contains a fixed marker; a missing or
	 * unreadable file is logged and gives false.
	 */
	public boolean isLicensed(String ver)
	{
		try
		{
			String keyCodes = this.readKeyCodesFile(ver);

			if (keyCodes.contains(_lookup[29]))
				return true;
		}
		catch (AdminException e)
		{
            logger.log(Level.SEVERE, AgsadminLogCode.SERVER_NOT_LICENSED, e);
		}

		return false;
	}

	public String readKeyCodesFile(String ver)
		throws AdminException
	{
		try
		{
			String keyCodesFile = PathFinder.getKeyCodesDir(ver) + File.separator + _lookup[6];
			return FileUtil.readFileAsString(keyCodesFile);
		}
		catch (Exception e)
		{
			// A missing file is reported as "not licensed", while any other read failure is
			// wrapped as a file-read error with its cause.
			if (e instanceof FileNotFoundException)
				throw new AdminException(AgsadminLogCode.SERVER_NOT_LICENSED.message());
			else
				throw new AdminException(AgsadminLogCode.LIC_FILE_READ_ERROR.message(),	e);
		}
	}
	
	/**
	 * Picks an operating-system-specific message and throws it; on Windows, two system properties
	 * select between the Windows 8 message and the general Windows one.
	 */
	public static void throwInvalidLicenseException() throws AdminException
	{
		try
		{
			if (!OSUtil.isWindows())
			{
				throw new AdminException(AgsadminLogCode.MACHINE_INVALID_LICENSE_LINUX
						.params(PathFinder.getArcGISHomeDir()
								+ _lookup[25]).message());
			}

			String propertyValue = System.getProperty(_lookup[24]);

			if (propertyValue.equalsIgnoreCase(_lookup[28]))
			{
				throw new AdminException(AgsadminLogCode.MACHINE_INVALID_LICENSE_WIN_8.message());
			}

			String secondPropertyValue = System.getProperty(_lookup[26]);

			if (secondPropertyValue.equalsIgnoreCase(_lookup[27]))
			{
				throw new AdminException(AgsadminLogCode.MACHINE_INVALID_LICENSE_WIN_8.message());
			}

			throw new AdminException(AgsadminLogCode.MACHINE_INVALID_LICENSE_WIN.message());
		}
		catch (Exception e)
		{
			// Every exception raised inside, including the AdminExceptions thrown above, is
			// rebuilt into a new AdminException here.
			throw new AdminException(e);
		}
	}

    /**
     * Synchronized because the cache fields lastModified and currentLicense are read and replaced
     * together.
     */
    public synchronized License queryLicenses(String ver) throws AdminException
	{
		if (!keyCodesFile.exists()) {
            throwInvalidLicenseException();
        }
				

		// The cache is keyed only on the file's timestamp, not on ver, so a later call with
		// another version reuses the license parsed for the first one.
		if (keyCodesFile.lastModified() > lastModified)
		{
            lastModified = keyCodesFile.lastModified();

			currentLicense = new License();

			// String.split takes a regex; the short version joins the part before the first match,
			// a dot, and the first character of the part after it.
			String shortVersion = ver.split(_lookup[20])[0] + "."
					+ ver.split(_lookup[15])[1].charAt(0);
			try
			{
				SimpleDateFormat formatter = new SimpleDateFormat(_lookup[18], Locale.US);

                CSVUtil csvUtil = new CSVUtil();
                csvUtil.parse(PathFinder.getKeyCodesDir(shortVersion) + File.separator + _lookup[7]);
				String [] fields = null;
				while ((fields = csvUtil.getNextTokens())!=null)
				{
					String licComponentName = fields[0];
					String licEdition = fields[1];
					
					// Inserts a dot before the last character, so an edition of "101" becomes
					// "10.1"; an empty edition throws and ends in a query error.
					licEdition = licEdition.substring(0, licEdition.length() - 1) + "." + licEdition.substring(licEdition.length() - 1, licEdition.length());
	
					// For one edition value, the edition is replaced by the short version when
					// that version is one of two listed ones.
					if (licEdition.equalsIgnoreCase(_lookup[19]))
					{
						if (shortVersion.equalsIgnoreCase(_lookup[16]) || shortVersion.equalsIgnoreCase(_lookup[17]))
							licEdition = shortVersion;
					}
	
					String date = fields[3];
					Date expirationDate = null;
					
					// A special token in the date column means the license never expires; any
					// other value must match the formatter's pattern or parsing fails.
					if (date.equals(_lookup[21]))

						expirationDate = distantFuture;
					else
						expirationDate = formatter.parse(date);

					String licName = null;	
					// The license name column is optional and is read only for six-field rows.
					if (fields.length == 6)
						licName = fields[5];
						
					// Order matters: exact component names are tested first, then the substring
					// match, and any other row is treated as an extension.
					if (licComponentName.equals(_lookup[22]))
					{
						currentLicense.setEdition(_lookup[10], expirationDate, licEdition);
					}
					else if (licComponentName.equals(_lookup[9]) || licComponentName.equals(_lookup[11]))
					{
						currentLicense.setEdition(licComponentName, expirationDate, licEdition);
					}
					else if (licComponentName.equals(_lookup[13]))
					{
						currentLicense.setLevel(licComponentName, expirationDate, licEdition);
					}
					else if (licComponentName.contains(_lookup[14]))
					{
						// One component inside the substring group sets a level under a fixed
						// name; the rest need the feature count and data types in columns 2 and 4.
						if (licComponentName.equals(_lookup[8]))
							currentLicense.setLevel(_lookup[12], expirationDate, licEdition);
						else
						{
							String numFeatures = fields[2];
							String dataTypes = fields[4];
							currentLicense.setDataFeature(licComponentName, expirationDate, licEdition, numFeatures, dataTypes);
						}
					}
					else
					{
						currentLicense.setExtension(licComponentName, expirationDate, licEdition, licName);
					}				
				}
				csvUtil.close();
			}
			catch (Exception e)
			{
				currentLicense = null;
				if (e instanceof FileNotFoundException)
					throw new AdminException(AgsadminLogCode.SERVER_NOT_LICENSED.message());
				else
					throw new AdminException(AgsadminLogCode.LIC_QUERY_ERROR.message(),e);
			}
	
		}
		// Runs on every call, whether the license was just parsed or came from the cache.
		currentLicense.checkLicense();

		return currentLicense;
	}

    /**
     * Outside the basic edition every type is allowed; in it only the geodata, geometry and map
     * server types are, the same set filterServiceTypes keeps.
     */
    public boolean isServiceTypeSupported(ServiceTypeInfo serviceTypeInfo) throws Exception
	{
		License license = this.queryLicenses(_lookup[30]);

		if (!license.isEditionBasic())
			return true;
		else
		{
			if (serviceTypeInfo.getName().equals(GISServiceTypes.GeoDataServer.toString()))
				return true;
			else if (serviceTypeInfo.getName().equals(GISServiceTypes.GeometryServer.toString()))
				return true;
			else if (serviceTypeInfo.getName().equals(GISServiceTypes.MapServer.toString()))
				return true;
			else
				return false;
		}
	}

	public boolean isExtensionTypeSupported(ExtensionTypeInfo extnTypeInfo)
		throws Exception
	{
		License license = this.queryLicenses(_lookup[5]);

		if (!license.isEditionBasic())
			return true;
		else
		{
			if (extnTypeInfo.getName().equals(GISServiceTypes.FeatureServer.toString()))
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Keeps the input order; an empty input array gives an empty result.
	 */
	public ServiceTypeInfo [] filterServiceTypes (ServiceTypeInfo [] serviceTypeInfo) throws Exception
	{
		License license = this.queryLicenses(_lookup[0]);

		if (!license.isEditionBasic())
			return serviceTypeInfo;
		else
		{
			List<ServiceTypeInfo> filterredServiceTypeInfo = new ArrayList<ServiceTypeInfo> ();
			
			for (ServiceTypeInfo temp : serviceTypeInfo)
			{
				if (temp.getName().equals(GISServiceTypes.GeoDataServer.toString()))
				{
					filterredServiceTypeInfo.add (temp);
				}
				else if (temp.getName().equals(GISServiceTypes.GeometryServer.toString()))
				{
					filterredServiceTypeInfo.add (temp);
				}
				else if (temp.getName().equals(GISServiceTypes.MapServer.toString()))
				{
					filterredServiceTypeInfo.add (temp);
				}				
			}
			
			// Builds a new array holding only the kept entries.
			return filterredServiceTypeInfo.toArray(new ServiceTypeInfo[0]);
		}
	}
	
	/**
	 * In the basic edition only the feature server extension is kept, matching
	 * isExtensionTypeSupported.
	 */
	public ExtensionTypeInfo [] filterExtensionTypes(ExtensionTypeInfo [] extensionsTypeInfo)
		throws Exception
	{
		License license = this.queryLicenses(_lookup[23]);

		if (!license.isEditionBasic())
			return extensionsTypeInfo;
		else
		{
			List<ExtensionTypeInfo> filterredExtensionsTypeInfo = new ArrayList<ExtensionTypeInfo> ();
			
			for (ExtensionTypeInfo temp : extensionsTypeInfo)
			{
				if (temp.getName().equals(GISServiceTypes.FeatureServer.toString()))
				{
					filterredExtensionsTypeInfo.add (temp);
				}
			}

			return filterredExtensionsTypeInfo.toArray(new ExtensionTypeInfo[0]);
		}
	}	

	// Strings are stored masked with a repeating five-value XOR pattern
	private static String decode(String text)
	{
		// XOR is its own inverse, so the same routine both masks and unmasks a string.
		char[] chars = text.toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			int mask;
			// The mask depends only on the position modulo five; for example index 7 gives 7 % 5 =
			// 2 and mask 99.
			switch (index % 5)
			{
				case 0:
					mask = 92;
					break;
				case 1:
					mask = 10;
					break;
				case 2:
					mask = 99;
					break;
				case 3:
					mask = 2;
					break;
				default:
					mask = 39;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		// Interning lets equal decoded strings share one instance.
		return new String(chars).intern();
	}

	private final static String leadingString;

	private final static String[] _lookup;

	static {
		leadingString = decode("\020c\000gI/o.cI=m\006p");
		// Callers use fixed indices into this array, so reordering, inserting or removing entries
		// changes the meaning of every later index.
		_lookup = new String[] {
				decode("m:M1"), decode("7o\032aH8o\020"), decode("o;NFB?'Z;\036e"), decode("8nNOj\021'\032{^%"), decode("m:M1"),
				decode("m:M1"), decode("7o\032aH8o\020"), decode("7o\032aH8o\020"), decode("/n\006uH.a\004pH)z"), decode("/o\021tB.y\027cI8k\021f"),
				decode("/o\021tB.h\002qN?"), decode("/o\021tB.k\007tF2i\006f"), decode("+e\021i@.e\026r"), decode("9d\027gU,x\012qB"), decode("/n\006"),
				decode("\000$"), decode("m:M1"), decode("m:M6"), decode("8nNOj\021'\032{^%"), decode("m:M0"),
				decode("\000$"), decode(",o\021oF2o\015v"), decode(">k\020kD/o\021tB."), decode("m:M1"), decode("3yMlF1o"),
				decode("s~\014mK/%\002wS4e\021k]9"), decode("3yMlF1o"), decode("\013c\015fH+yCQB.|\006p\007n:R0"), decode("\013c\015fH+yC:"), decode("/o\021tB."),
				decode("m:M1")
				};
	}
}
