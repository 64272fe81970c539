/*
 * STAND-IN for the system's screen-capture grant: a do-nothing IMediaProjection binder. Android's
 * capture prompt puts the system's projection token in its result; the start and the tests put
 * this one there instead (extra EXTRA), so MediaProjectionManager.getMediaProjection gives a real
 * MediaProjection under Robolectric. No frame ever arrives through it.
 */
package es.fenvilix.remote.stubs;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;

public final class ProyeccionConcedida extends IMediaProjection.Stub {

    public static final String EXTRA = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";

    /** The result that the capture prompt hands back when the user taps "Empezar ahora". */
    public static Intent concedida() {
        Intent datos = new Intent();
        datos.putExtra(EXTRA, new ProyeccionConcedida());
        return datos;
    }

    @Override public void start(IMediaProjectionCallback callback) { }
    @Override public void stop() { }
    @Override public boolean canProjectAudio() { return false; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback callback) { }
    @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public int getTaskId() { return -1; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
    @Override public void setTaskId(int id) { }
    @Override public boolean isValid() { return true; }
    @Override public void notifyVirtualDisplayCreated(int id) { }
}
