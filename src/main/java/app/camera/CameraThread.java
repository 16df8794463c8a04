/*
 * Worker thread that runs its own message loop and builds a CaptureHandler on it. handlerReady
 * lets other threads wait until handler is set before they use it.
 */
package app.camera;

import android.os.Looper;

import com.talvaren.talvarenParkingEnforcer.CaptureHandler;
import com.talvaren.talvarenParkingEnforcer.TalvarenParkingEnforcer;

import java.util.concurrent.CountDownLatch;

public final class CameraThread extends Thread {

    public final TalvarenParkingEnforcer enforcer;
    public CaptureHandler handler;
    public final CountDownLatch handlerReady;

    public CameraThread(TalvarenParkingEnforcer enforcer) {
        this.enforcer = enforcer;
        handlerReady = new CountDownLatch(1);
    }

    @Override
    public final void run() {
        Looper.prepare();
        handler = new CaptureHandler(enforcer);
        // The count drops only after the handler exists, so awaiting the latch guarantees a
        // non-null handler.
        handlerReady.countDown();
        Looper.loop();
    }

}
