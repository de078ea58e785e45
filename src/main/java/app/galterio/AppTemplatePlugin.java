package app.galterio;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The app's Capacitor plugin, registered by MainActivity before the bridge is built. */
@CapacitorPlugin(name = "AppTemplate")
public class AppTemplatePlugin extends Plugin {}
