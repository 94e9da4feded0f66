package de.talbetec.meineapotheke;

import android.content.Context;
import android.view.WindowManager;

/**
 * Tells the current rotation of the screen the activity is shown on.
 */
public class OrientationManager
{
    private final Context context;

    public OrientationManager(Context context)
    {
        this.context = context;
    }

    /**
     * One of Surface.ROTATION_0, _90, _180, _270 (0 to 3).
     */
    public int getScreenRotation()
    {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }
}
