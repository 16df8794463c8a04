/*
 * Application subclass that declares no members and adds no behaviour.
 */
package com.talvaren.talvarenParkingEnforcer;

import android.app.Application;

public class TalvarenParkingEnforcerApp extends Application {
}
