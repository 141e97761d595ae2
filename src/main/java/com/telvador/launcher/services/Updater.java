/*
 * Brings a local game installation in line with a remote XML manifest, and is meant to run as a
 * Runnable. run disables the play button and calls updateFiles. updateFiles first loads the
 * manifest into m_fManifest through parseManifest, then walks its entries. For each entry it
 * downloads files that are missing, and re-downloads files whose SHA-1 differs when the main
 * object reports that a client update is needed. Each download gets its own WGetStatus, which
 * receives the library's callbacks and pushes progress text to the controller. After a successful
 * pass, run removes the Cache entry, marks the app bundle executable on macOS and re-enables play;
 * the update flags are reset however the run ends.
 */
package com.telvador.launcher.services;

import com.github.axet.wget.SpeedInfo;
import com.github.axet.wget.WGet;
import com.github.axet.wget.info.DownloadInfo;
import com.telvador.launcher.Main;
import com.telvador.launcher.controller.MainController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import javafx.application.Platform;

/*------------------------------------------------------------------------------------+

  |  Class game file updater.                                                           |

  +------------------------------------------------------------------------------------*/
public class Updater implements Runnable {
    /**
     * Base address for both the manifest and every file; file URLs append the entry's directory
     * and file name with no separator inserted. The system property launcher.updateServer points
     * it at another server.
     */
    private final String m_sServerUrl;
    private Document m_fManifest;
    private final String m_sInstallationPath;
    private final Main m_oMain;
    private final MainController m_oMainController;
    /**
     * Entry counters shown in progress text; the current one is 1-based.
     */
    private int m_iTotalfiles;
    private int m_iCurentFile;

    public Updater(final String installPath, final Main main, final MainController mainController) {
        m_sServerUrl = System.getProperty("launcher.updateServer", "https://updater.launcher.example/");
        m_sInstallationPath = installPath;
        m_oMain = main;
        m_oMainController = mainController;
        m_iTotalfiles = 0;
        m_iCurentFile = 0;
    }

    /**
     * Returns false and stops at the first manifest, URL, directory-creation or checksum failure;
     * returns true only after every entry is handled and the last-update time is recorded.
     */
    private boolean updateFiles() {
        m_oMainController.setProgressText("Début de vérification du client. (0%)");
        try {
            parseManifest();
        } catch (final IOException | ParserConfigurationException | SAXException e) {
            e.printStackTrace();
            return false;
        }

        // Initialises the operating system name used by the static checks
        new Os();
        // Each "name" element is one file entry whose first directory, fileName, checksum and
        // platform children are read as text.
        final NodeList nList = m_fManifest.getElementsByTagName("name");
        m_iTotalfiles = nList.getLength();

        for (int temp = 0; temp < nList.getLength(); temp++) {
            final Node nNode = nList.item(temp);
            // Set before the node-type and path checks, so skipped entries still advance the "x/y"
            // progress count.
            m_iCurentFile = temp + 1;
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                final Element eElement = (Element) nNode;
                final String directory = eElement.getElementsByTagName("directory").item(0).getTextContent();
                final String fileName = eElement.getElementsByTagName("fileName").item(0).getTextContent();
                final String checksum = eElement.getElementsByTagName("checksum").item(0).getTextContent();
                final String platform = eElement.getElementsByTagName("platform").item(0).getTextContent();

                // Both the directory and the full file path must resolve under the installation
                // root, so an entry such as "../x" is skipped rather than written outside it.
                if (!isInsideInstallation(directory) || !isInsideInstallation(directory + fileName)) {
                    System.out.println("Skip " + fileName);
                    continue;
                }

                // Entries tagged "osx" are used only on a Mac and those tagged "win" only on
                // Windows; any other value, for example "all", passes on every system.
                if ((!Objects.equals(platform, "osx") || Os.isMac()) && (!Objects.equals(platform, "win") || Os.isWindows())) {
                    // A missing file is always fetched, while an existing file is only re-checked
                    // when the main object says a client update is needed.
                    if (!new File(getInstallationPath() + directory + fileName).exists()) {
                        System.out.println("DL " + fileName);
                        URL url;
                        // Only spaces are percent-encoded; every other character goes into the URL
                        // unchanged.
                        final String sUrl = m_sServerUrl + directory.replace(" ", "%20") + fileName.replace(" ", "%20");
                        try {
                            url = new URL(sUrl);
                        } catch (final MalformedURLException e) {
                            e.printStackTrace();
                            return false;
                        }
                        try {
                            final File dir = new File(getInstallationPath() + directory);
                            // mkdirs returning false because the directory already exists is
                            // ignored; only a SecurityException aborts the update.
                            dir.mkdirs();
                        } catch (final SecurityException e) {
                            e.printStackTrace();
                            return false;
                        }
                        final File target = new File(getInstallationPath() + directory + fileName);
                        final AtomicBoolean stop = new AtomicBoolean(false);
                        final DownloadInfo info = new DownloadInfo(url);
                        final WGetStatus status = new WGetStatus(info, m_oMainController, fileName, m_iTotalfiles, m_iCurentFile);
                        // extract fetches the remote file's details before the download, and
                        // enableMultipart lets the library fetch ranges in parallel; the stop flag
                        // is never set here.
                        info.extract(stop, status);
                        info.enableMultipart();
                        final WGet w = new WGet(info, target);
                        status.speedInfo.start(0L);
                        w.download(stop, status);
                    } else {
                        if (m_oMain.clientUpdateNeeded()) {
                            System.out.println("check " + fileName);
                            m_oMainController.setProgressText("Vérification de " + fileName + " - Progressions totale: " + m_iCurentFile + "/" + m_iTotalfiles + " fichiers");
                            String localChecksum;
                            try {
                                localChecksum = fileChecksum(getInstallationPath() + directory + fileName);
                            } catch (final NoSuchAlgorithmException | IOException e) {
                                e.printStackTrace();
                                return false;
                            }

                            // Compared as an exact string against the lowercase hex produced by
                            // fileChecksum, so the manifest value must use the same case.
                            if (!Objects.equals(localChecksum, checksum)) {
                                System.out.println("RE DL " + fileName);
                                URL url;
                                final String sUrl = m_sServerUrl + directory.replace(" ", "%20") + fileName.replace(" ", "%20");
                                try {
                                    url = new URL(sUrl);
                                } catch (final MalformedURLException e) {
                                    e.printStackTrace();
                                    return false;
                                }
                                try {
                                    final File dir = new File(getInstallationPath() + directory);
                                    dir.mkdirs();
                                } catch (final SecurityException e) {
                                    e.printStackTrace();
                                    return false;
                                }

                                final File target = new File(getInstallationPath() + directory + fileName);
                                // The stale file is removed first; if the delete fails, the entry
                                // is left untouched and the loop moves on.
                                if (target.delete()) {
                                    final AtomicBoolean stop = new AtomicBoolean(false);
                                    final DownloadInfo info = new DownloadInfo(url);
                                    final WGetStatus status = new WGetStatus(info, m_oMainController, fileName, m_iTotalfiles, m_iCurentFile);
                                    info.extract(stop, status);
                                    info.enableMultipart();
                                    final WGet w = new WGet(info, target);
                                    status.speedInfo.start(0L);
                                    w.download(stop, status);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only when the loop finishes without an early return.
        m_oMain.updateLastUpdate();
        return true;
    }

    /**
     * Removes Cache with everything in it; a failure reaches run, which then skips the macOS step
     * and re-enabling play.
     */
    private void cleanCache() throws IOException {
        final File target = new File(getInstallationPath() + "Cache");

        if (target.exists()) {
            Files.delete(target);
        }
    }

    private void addExec() {
        // Plain concatenation, so the installation path needs its trailing separator.
        final String pathName = getInstallationPath() + "World of Warcraft.app";

        if (new File(pathName).exists()) {
            try {
                final String[] command = {"chmod", "-R", "a+x", pathName};
                // The chmod process is started but not waited on, and its exit status is not
                // checked; failures are only printed.
                Runtime.getRuntime().exec(command);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void parseManifest() throws IOException, ParserConfigurationException, SAXException {
        // The manifest is read from the server root and kept in m_fManifest for updateFiles to
        // walk.
        final URL url = new URL(m_sServerUrl + "Manifest.xml");
        final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // No external entities are resolved while reading the manifest
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Entity references stay as nodes instead of being replaced by their text.
        dbFactory.setExpandEntityReferences(false);
        final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        m_fManifest = dBuilder.parse(url.openStream());
        // Merges adjacent text nodes so each field's text content comes back as one string.
        m_fManifest.getDocumentElement().normalize();
    }

    private String getInstallationPath() {
        return m_sInstallationPath;
    }

    /**
     * Example: with root "/games/wow/", "../x" normalizes to "/games/x" and fails; Path.startsWith
     * compares whole components, so "/games/wow2" is not inside "/games/wow". An unparsable path
     * also counts as outside.
     */
    private boolean isInsideInstallation(final String relative) {
        try {
            final Path base = Paths.get(getInstallationPath()).toAbsolutePath().normalize();
            final Path resolved = Paths.get(getInstallationPath() + relative).toAbsolutePath().normalize();
            return resolved.startsWith(base);
        } catch (final InvalidPathException e) {
            return false;
        }
    }

    private String fileChecksum(final String file) throws NoSuchAlgorithmException, IOException {
        // SHA-1 gives 20 bytes and so 40 hex characters.
        final MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        try (final FileInputStream fis = new FileInputStream(file)) {

            // The file is streamed in 1 KiB chunks, so whole files are never held in memory.
            byte[] data = new byte[1024];
            int read;
            while ((read = fis.read(data)) != -1) {
                sha1.update(data, 0, read);
            }
        }
        byte[] hashBytes = sha1.digest();

        StringBuilder sb = new StringBuilder();
        for (final byte hashByte : hashBytes) {
            // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so byte
            // 0x0A gives 266, "10a", then "0a" with its leading zero kept.
            sb.append(Integer.toString((hashByte & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    @Override
    public void run() {
        // Play stays disabled unless updateFiles succeeds and cleanCache does not throw; the
        // finally block clears the flags and the progress text in every outcome.
        Platform.runLater(() -> m_oMainController.disablePlayButton(true));
        try {
            if (updateFiles()) {
                cleanCache();
                if (Os.isMac()) {
                    addExec();
                }
                Platform.runLater(() -> m_oMainController.disablePlayButton(false));
            }
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            m_oMain.setUpdateStatus(false);
            m_oMain.setNeedUpdate(false);
            m_oMainController.setProgressText("");
        }
    }

    /**
     * Thresholds are 107,374,182.4 bytes for GB and 104,857.6 bytes for MB. For example, 2,097,152
     * gives "2.0 MB" and 200,000,000 gives "0.2 GB". String.format uses the default locale, so the
     * decimal mark may be a comma.
     */
    public static String formatSpeed(final long s) {
        if (s > 1024 * 1024 * 102.4) {
            final float f = s / 1024f / 1024f / 1024f;
            return String.format("%.1f GB", f);
        }
        if (s > 1024 * 102.4) {
            final float f = s / 1024f / 1024f;
            return String.format("%.1f MB", f);
        } else {
            final float f = s / 1024f;
            return String.format("%.1f kb", f);
        }
    }

    /**
     * Callback handed to the download library for one file; it holds that file's name and its
     * position in the manifest for the progress text.
     */
    public static class WGetStatus implements Runnable {
        DownloadInfo info;
        /**
         * Started by the caller just before the download and fed byte counts here to compute
         * current and average speed.
         */
        SpeedInfo speedInfo = new SpeedInfo();
        long last;
        private final MainController m_oMainController;
        private String m_fileName;
        private int m_iTotalfiles;
        private int m_iCurentFile;

        public WGetStatus(final DownloadInfo info, final MainController mainController, final String fileName, final int totalFiles, final int currentFile) {
            this.info = info;
            m_oMainController = mainController;
            m_fileName = fileName;
            m_iTotalfiles = totalFiles;
            m_iCurentFile = currentFile;
        }

        @Override
        public void run() {
            // States not listed here are ignored.
            switch (info.getState()) {
                case EXTRACTING:
                case EXTRACTING_DONE:
                    System.out.println(info.getState());
                    break;
                case DONE:
                    speedInfo.end(info.getCount());
                    System.out.println(String.format("%s average speed (%s)", info.getState(), Updater.formatSpeed(speedInfo.getAverageSpeed())));
                    break;
                case RETRYING:
                    System.out.println(info.getState() + " r:" + info.getRetry() + " d:" + info.getDelay());
                    break;
                case DOWNLOADING:
                    speedInfo.step(info.getCount());
                    final long now = System.currentTimeMillis();
                    // Limits updates to about one per second; last starts at 0, so the first
                    // downloading callback always updates.
                    if (now - 1000 > last) {
                        last = now;

                        String parts = "";

                        // Parts exist only for multipart downloads; their states are summarized
                        // for the console line only.
                        if (info.getParts() != null) {
                            for (final DownloadInfo.Part p : info.getParts()) {
                                switch (p.getState()) {
                                    case RETRYING:
                                        parts += String.format("Part#%d(%s) ", p.getNumber(), p.getException().getMessage() + " r:" + p.getRetry() + " d:" + p.getDelay());
                                        break;
                                    case ERROR:
                                        parts += String.format("Part#%d(%s) ", p.getNumber(), p.getException().getMessage() + " r:" + p.getRetry() + " d:" + p.getDelay());
                                        break;
                                    case DOWNLOADING:
                                        parts += String.format("Part#%d(%.2f) ", p.getNumber(), p.getCount() / (float) p.getLength());
                                        break;
                                }
                            }
                        }

                        // Whole-file percentage, for example 512 of 2048 bytes gives 25.00%.
                        float p = info.getCount() / (float) info.getLength();
                        p *= 100f;
                        m_oMainController.setProgressText("Téléchargement de " + m_fileName + " (" + String.format("%.2f", p) + "%) - Progressions totale: " + m_iCurentFile + "/" + m_iTotalfiles + " fichiers");

                        System.out.println(String.format("%.2f %s (%s / %s)", info.getCount() / (float) info.getLength(), parts, Updater.formatSpeed(speedInfo.getCurrentSpeed()), Updater.formatSpeed(speedInfo.getAverageSpeed())));
                    }
                    break;
            }
        }
    }
}
