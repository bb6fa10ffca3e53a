/*
 * Stand-in for the RMI activation system's ActivationID (removed from the JDK in Java 17), patched into
 * the java.rmi module: the identity of one activated object.
 */
package java.rmi.activation;

import java.io.Serializable;
import java.rmi.server.UID;

public class ActivationID implements Serializable {

  private static final long serialVersionUID = 1L;

  private final UID uid = new UID();

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ActivationID && uid.equals(((ActivationID)obj).uid);
  }

  @Override
  public int hashCode() {
    return uid.hashCode();
  }
}
