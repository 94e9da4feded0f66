/*
 * Subclass of QtActivity that adds nothing; all behaviour is inherited.
 */
package de.talbetec.meineapotheke;

import org.qtproject.qt.android.bindings.QtActivity;

public class Ptapp extends QtActivity
{
}
