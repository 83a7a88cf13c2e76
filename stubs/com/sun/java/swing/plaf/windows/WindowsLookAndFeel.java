package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Stand-in for the Windows look and feel, which only the Windows build of Java holds: the Metal look and feel
 * under the Windows name.
 */
public class WindowsLookAndFeel extends MetalLookAndFeel {

    @Override
    public String getName() {
        return "Windows";
    }

    @Override
    public String getID() {
        return "Windows";
    }
}
