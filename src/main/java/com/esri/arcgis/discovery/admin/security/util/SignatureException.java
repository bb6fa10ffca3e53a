/*
 * Checked exception that carries a message along with the NoSuchAlgorithmException that caused it,
 * so callers catch one type.
 */
package com.esri.arcgis.discovery.admin.security.util;

import java.security.NoSuchAlgorithmException;

//a wrapper for NoSuchAlgorithmException
public class SignatureException extends Exception 
{									
  private static final long serialVersionUID = 1L;
					
   public SignatureException(String msg, NoSuchAlgorithmException e)
    {
      super(msg, e);
    }
}
