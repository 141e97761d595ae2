/*
 * Stand-in for the macOS-only com.apple.eawt.Application, so the launcher compiles and runs off
 * macOS. There is no Dock here: setDockIconImage does nothing.
 */
package com.apple.eawt;

import java.awt.Image;

public class Application {
    private static final Application APPLICATION = new Application();

    public static Application getApplication() {
        return APPLICATION;
    }

    public void setDockIconImage(Image image) {
    }
}
