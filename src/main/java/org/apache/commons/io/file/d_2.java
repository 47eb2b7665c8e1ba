/*
 * Abstract class that declares no fields, methods or other members.
 */
package org.apache.commons.io.file;

public abstract class d_2 {
}
