package org.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

public class MainTest {
    private final LinkedBlockingDeque<String> lines = new LinkedBlockingDeque<>();
    private Process main;
    private Thread reader;

    /** Starts Main as its own JVM, as the program runs, in a temporary folder whose script.txt is sh. */
    private void start() throws IOException {
        Path dir = Files.createTempDirectory("main");
        Files.writeString(dir.resolve("script.txt"), "sh\n");
        main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "org.example.Main").directory(dir.toFile()).start();
        reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(main.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        reader.start();
    }

    private void type(String line) throws IOException {
        main.getOutputStream().write((line + "\n").getBytes());
        main.getOutputStream().flush();
    }

    /** The next line that Main prints, waited for ten seconds at most. */
    private String next() throws InterruptedException {
        String line = lines.poll(10, TimeUnit.SECONDS);
        assertNotNull("no line from Main", line);
        return line;
    }

    @After
    public void stop() {
        main.destroyForcibly();
    }

    @Test
    public void relaysOutputAndErrorAndInputThenEnds() throws Exception {
        start();
        type("echo hello");
        assertEquals("hello", next());
        type("ls /no-such-file");
        assertTrue(next().contains("/no-such-file"));
        type("exit");
        assertTrue(main.waitFor(10, TimeUnit.SECONDS));
        reader.join(10_000);
        assertEquals("end", lines.peekLast());
        assertEquals(0, main.exitValue());
    }

    @Test
    public void endOfInputClosesTheCommandsInput() throws Exception {
        start();
        main.getOutputStream().close();
        assertTrue(main.waitFor(10, TimeUnit.SECONDS));
        reader.join(10_000);
        assertEquals("end", lines.peekLast());
    }

    @Test
    public void exitKillsTheProcessesTheCommandStarted() throws Exception {
        start();
        type("sleep 300 &");
        type("echo $!");
        long pid = Long.parseLong(next());
        main.toHandle().destroy();
        assertTrue(main.waitFor(10, TimeUnit.SECONDS));
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) {
            assertTrue("the command's child still runs", System.nanoTime() < deadline);
            Thread.sleep(100);
        }
    }
}
