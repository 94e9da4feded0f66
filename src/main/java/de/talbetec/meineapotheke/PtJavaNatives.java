/*
 * Public class with no members, fields or methods of its own.
 */
package de.talbetec.meineapotheke;

public class PtJavaNatives
{
}
