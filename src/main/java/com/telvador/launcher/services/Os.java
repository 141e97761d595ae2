/*
 * Reports whether the running system is Windows or macOS by matching substrings of the lower-cased
 * os.name property.
 */
package com.telvador.launcher.services;

/*------------------------------------------------------------------------------------+

  |  Class handling os check methods.                                                   |

  +------------------------------------------------------------------------------------*/
public class Os {
    private static String m_sOperatingSystem;

    public Os()
    {
        // The static checks read this field, so an Os must be constructed before isWindows or
        // isMac is called.
        m_sOperatingSystem = System.getProperty("os.name").toLowerCase();
    }
    public static boolean isWindows() {

        return (m_sOperatingSystem.contains("win"));
    }

    public static boolean isMac() {

        return (m_sOperatingSystem.contains("mac"));
    }
}
