/*
 * Stand-in for the launcher's update server: Jetty serves a folder (Manifest.xml and the game's
 * files) over HTTP, byte ranges included. Start it with: mvn compile exec:java
 * (arguments: folder, default stubs/server/files; port, default 8080), then start the launcher
 * with -Dlauncher.updateServer=http://localhost:8080/
 */
package server;

import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

public class UpdateServer {
    /**
     * Serves the folder on the port (0 takes a free one) until the server is stopped.
     */
    public static Server start(Path folder, int port) throws Exception {
        Server server = new Server(port);
        ResourceHandler handler = new ResourceHandler();
        handler.setBaseResource(ResourceFactory.of(server).newResource(folder));
        handler.setDirAllowed(false);
        server.setHandler(handler);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args.length > 0 ? args[0] : "stubs/server/files");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        start(folder, port).join();
    }
}
