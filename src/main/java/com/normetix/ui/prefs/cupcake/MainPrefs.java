package com.normetix.ui.prefs.cupcake;

// Same settings screen, for Android before 3.0
public class MainPrefs extends com.normetix.ui.prefs.hc.MainPrefs {
}
