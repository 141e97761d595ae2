/*
 * Deletes a file or a folder with everything in it. OptionsController uses it to reset the game's
 * settings folders, and Updater to remove the Cache folder.
 */
package com.telvador.launcher.services;

import java.io.File;
import java.io.IOException;

/*------------------------------------------------------------------------------------+

  |  Class handling file methods.                                                       |

  +------------------------------------------------------------------------------------*/
public class Files {
    /**
     * Deletes the content of a folder first, then the folder itself; throws when any part can't
     * be deleted.
     */
    public static void delete(final File target) throws IOException {
        final File[] children = target.listFiles();
        if (children != null) {
            for (final File child : children) {
                delete(child);
            }
        }
        java.nio.file.Files.delete(target.toPath());
    }
}
