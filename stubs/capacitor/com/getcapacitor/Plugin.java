// Stand-in for Capacitor's plugin base class (not served here).
package com.getcapacitor;

public class Plugin {}
