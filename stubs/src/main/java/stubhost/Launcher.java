// Stand-in host: the start's command line. Starts the host on a game directory and runs the lines typed on standard input.
package stubhost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Launcher {
    private Launcher() {}

    /** Arguments: GAME_DIR [--singleplayer] [--waystones] [--no-op] [--players N] [--seed N] [--address HOST]. */
    public static void main(String[] args) throws IOException {
        Host host = Host.start(args);
        System.out.println("[host] Ready. Type /commands, key M, click X Y, screen, quit ...");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        boolean running = true;
        while (running && (line = in.readLine()) != null) {
            try {
                running = host.line(line);
            } catch (RuntimeException e) {
                System.out.println("[host] " + line + ": " + e);
                e.printStackTrace();
            }
        }
        host.stop();
        System.exit(0);
    }
}
