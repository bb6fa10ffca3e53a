/*
 * Stand-in for the RMI activation system's ActivationID (removed from the JDK in Java 17), patched into
 * the java.rmi module: the identity of one activated object.
 */
package java.rmi.activation;

import java.io.Serializable;

public class ActivationID implements Serializable {

  private static final long serialVersionUID = 1L;
}
