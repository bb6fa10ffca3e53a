/*
 * A marker annotation with no members, kept in class files but not at runtime.
 */
package com.esri.arcgis.discovery.admin.system;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface WritesAsyncMessages {

}
