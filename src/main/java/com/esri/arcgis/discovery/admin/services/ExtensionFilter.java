package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts a file name that starts with the first entry of its string table and ends with the
 * second. The directory is not checked.
 */
class ExtensionFilter implements FilenameFilter
{
	//This Reference is used to represents the Class in which the Filter is used
    final ExtensionManager owner;

    ExtensionFilter (ExtensionManager owner)
    {
        this.owner = owner;
    }//ExtensionFilter

    @Override
    public boolean accept(File dir,String name)
    {
      if (name.startsWith(constants[0]) && name.endsWith(constants[1]))
        return true;
      return false;
    }//accept

    /**
     * Two entries filled by the static block below: accept reads index 0 as the prefix and index 1
     * as the suffix.
     */
    private static final String[] constants=new String[2];

    // Decodes the XOR-obfuscated string table
    static
    {
		String[] encoded={"\013id(A\035x\177#p", "@b\177("};
		for(int INDEX=0;INDEX<encoded.length;INDEX++)
		{
			char[] chars=encoded[INDEX].toCharArray();
			for(int i=0;i<chars.length;i++)
			{
				switch(i%5)
				{
					case 0:chars[i] ^= 110; break;
					case 1:chars[i] ^= 17; break;
					case 2:chars[i] ^= 16; break;
					case 3:chars[i] ^= 77; break;
					default:chars[i] ^= 47; break;
				}
			}
			constants[INDEX]= (new String(chars)).intern();
		}
	}//static ends

}//ExtensionFilter
