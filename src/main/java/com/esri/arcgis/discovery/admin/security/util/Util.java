/*
 * Static helpers with three separate jobs. One runs an XML string through an XSLT stylesheet file,
 * or an identity copy, and returns the result as a string. Another rewrites a text file so that
 * each line matching a regular expression is replaced as a whole. The last two encrypt or decrypt
 * one entry of a string map in place through a Cryptographer. The methods share no state except
 * the constants table, which the static initializer fills once at class load, before any method
 * can read it.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class Util 
{	
  /**
   * Returns null without opening the stylesheet when inXML is null. Otherwise it parses the text
   * with XMLUtil, serialises the DOM through the transformer into a StringWriter and returns that
   * text.
   */
  public static String transformXML(String inXML,
                                    String inStyleSheet) throws Exception
  {
	String outString = null;
    FileInputStream fis = null;

    try
    {
      if (inXML == null)
      {
        return outString;
      }

      Document document = XMLUtil.openXMLDocument(inXML);

      TransformerFactory transformerFactory = TransformerFactory.newInstance();

      StringWriter stringWriter = new StringWriter();
      StreamResult streamResult = new StreamResult(stringWriter);

      StreamSource styleSheetStream = null;
      Transformer transformer = null;

      // A null stylesheet path leaves styleSheetStream null, so the factory's plain transformer is
      // used below, and it copies the document unchanged.
      if (inStyleSheet != null)
      {
        fis = new FileInputStream(inStyleSheet);
        styleSheetStream = new StreamSource(fis);
      }

      if (styleSheetStream != null)
      {
        transformer = transformerFactory.newTransformer(styleSheetStream);
      }
      else
      {
        transformer = transformerFactory.newTransformer();
      }

      // Both output properties take their keys and values from the constants table and apply to
      // either transformer. They must be set before transform() to affect the output text.
      transformer.setOutputProperty(constants[3], constants[0]);
      transformer.setOutputProperty(constants[2], constants[1]);

      DOMSource domSource = new DOMSource(document);

      transformer.transform(domSource, streamResult);
      outString = stringWriter.toString();
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      if (fis != null)
        fis.close();
    }

    return outString;
  }
  
  //This Function is used to replace the given String pRegexp in the file pFilePath with the String pStringToReplace
  public static void replaceTextInFile(String  pFilePath,String pRegexp,String pStringToReplace) throws Exception
  {
	    
	  BufferedReader r=null;
	  BufferedWriter w=null;
	  
	  // Any failure, including one from copyFile, is rethrown as a new Exception. Its message is
	  // constants[4], then the path, then the original message, and the original exception is not
	  // attached as its cause.
	  try  
	  { 
		  r = new BufferedReader(new FileReader(pFilePath));
		  // Output goes to a sibling file named pFilePath plus the constants[5] suffix. It is
		  // opened with append=false, so an earlier file of that name is truncated.
		  w = new BufferedWriter(new FileWriter(pFilePath + constants[5],false));
		  
		  Pattern p       = Pattern.compile(pRegexp);
		  Matcher m       = null;
		  String  line    = null;
		  
		  // readLine strips each line terminator and every line is written back with a single \n,
		  // so \r\n endings become \n and the last line always ends with \n.
		  for (line=r.readLine() ; line!=null ; line=r.readLine())
			 {
				
			  	m = p.matcher(line);
		  		
			  	// find() matches anywhere in the line, and a hit replaces the whole line, not just
			  	// the match. For example, with pRegexp "port=" and pStringToReplace "port=8080",
			  	// the line "  port=80 # web" becomes "port=8080".
			  	if(m.find())  
		  		{
		  		 w.write(pStringToReplace);
		  		 w.write("\n");
				}
		  		else
		  		{
		  			w.write(line);
		  			w.write("\n");
		  		}
		  		
			 }
		  //Close the reader and Writer
		  r.close();r=null;
		  // Both streams are closed and nulled before the copy, so the new file is flushed and the
		  // finally block does not close them again. constants[5] and constants[6] are built from
		  // identical entries, so the copy reads back the file just written.
		  w.close();w=null;
		  
		  // Copy the rewritten file back over the original file
		  FileUtil.copyFile(pFilePath + constants[6], pFilePath, true);
		  
	  } 
	  catch(Exception e) 
	  { 
		  // Some I/O problem
		  throw new Exception(constants[4]+pFilePath+" "+e.getMessage());
	  }
	   finally
	   {
		   if(r!=null)
		   {
		    r.close();
		    r=null;
		   }
		   if(w!=null)
		   {
		     w.close();
		     w=null;
		   }
	   }
	   
	   return;
  }

  //encrypt the value associated with the given key using the given Cryptographer object.  
  //Silently fails to do the encryption if an exception is thrown.
  public static void encryptKey(Map<String, String> propertyMap, String key, Cryptographer cgr)
  {
    String unencryptedValue;
    
    try
    {
      // A null map or a missing key does nothing. If cgr.encrypt throws, the entry keeps its plain
      // value and the caller gets no signal.
      if (propertyMap == null) return;
      
      if (propertyMap.containsKey(key) == true)
      {
        unencryptedValue = propertyMap.get(key);
        
        try
        {
          // put replaces the value under the same key, so the map size does not change. If the map
          // rejects put, that exception is swallowed by the inner catch as well.
          propertyMap.put(key,cgr.encrypt(unencryptedValue));
        }
        catch(Exception e)
        { 
          // Silently fail to encrypt the value
        }
      }
      
      return;
    }
    catch(Exception e)
    {
      // Only unchecked exceptions can reach this catch, so rethrowing them needs no throws clause.
      throw e;   
    }
    
  }

  //decrypt the value associated with the given key using the given Cryptographer object.
  //Silently fails to do the decryption if an exception is thrown.
  public static void decryptKey(Map<String, String> propertyMap, String key, Cryptographer cgr)
  {
    String encryptedValue;
    
    try
    {

      // Works like encryptKey: a null map or an absent key does nothing, and a decrypt failure
      // leaves the stored ciphertext in place.
      if (propertyMap == null) return;
      
      if (propertyMap.containsKey(key) == true)
      {
        encryptedValue = propertyMap.get(key);
        
        try
        {
          propertyMap.put(key, cgr.decrypt(encryptedValue));
        }
        catch(Exception e)
        { 
          // Silently fail to decrypt the value
        }
      }
      
      return;
    }
    catch(Exception e)
    {
      throw e;
    }
    
  }
  
  /**
   * Seven strings filled by the static block below. The methods above read indices 0 to 6 and rely
   * on this block finishing at class load.
   */
  private static final String[] constants=new String[7];

	// Decodes the XOR-obfuscated string table
	static
	{
		String[] encoded={"3\026p", "x", "1\033w\017>p\\,\003#&]b\013/)\033fU!8\024,\003=&\007~\022 .\026m\017c+\036l\016 >", "#\035g\036 >", "\011\022m\025!>Sq\036>&\022`\036n>\026{\017n#\035#\035'&\026#", "d\007n\013", "d\007n\013"};
		for(int INDEX=0;INDEX<encoded.length;INDEX++)
		{
			char[] chars=encoded[INDEX].toCharArray();
			for(int i=0;i<chars.length;i++)
			{
				// Each char is XORed with a key picked by its position modulo 5, so the keys
				// repeat every five characters.
				switch(i%5)
				{
					case 0:chars[i] ^= 74; break;
					case 1:chars[i] ^= 115; break;
					case 2:chars[i] ^= 3; break;
					case 3:chars[i] ^= 123; break;
					default:chars[i] ^= 78; break;
				}
			}
			// intern() makes each entry the JVM's shared String instance for its value.
			constants[INDEX]= (new String(chars)).intern();
		}
	}//static ends
  
}
