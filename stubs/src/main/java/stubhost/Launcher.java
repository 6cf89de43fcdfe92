// Stand-in host: the start's command line. Starts the host on a game directory and runs the lines typed on standard input.
package stubhost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Launcher {
    private static final String END = new String("end of input");

    private Launcher() {}

    /** Arguments: GAME_DIR [--singleplayer] [--waystones] [--no-op] [--players N] [--seed N] [--address HOST]. */
    public static void main(String[] args) throws InterruptedException {
        // Lines are read on a thread of their own (started before the host, so settle does not wait for it):
        // while no line comes, the game goes on at 20 ticks a second.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                System.out.println("[host] Reading input failed: " + e);
            }
            lines.add(END);
        }, "Launcher-Input");
        reader.setDaemon(true);
        reader.start();
        Host host = Host.start(args);
        System.out.println("[host] Ready. Type /commands, key M, click X Y, screen, quit ...");
        boolean running = true;
        long nextTick = System.nanoTime();
        while (running) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == END) break;
            try {
                if (line != null) running = host.line(line);
                else host.tick();
            } catch (RuntimeException e) {
                System.out.println("[host] " + (line == null ? "tick" : line) + ": " + e);
                e.printStackTrace();
            }
            if (line != null || System.nanoTime() - nextTick > TimeUnit.SECONDS.toNanos(1)) nextTick = System.nanoTime();
            nextTick += TimeUnit.MILLISECONDS.toNanos(50);
        }
        host.stop();
        System.exit(0);
    }
}
