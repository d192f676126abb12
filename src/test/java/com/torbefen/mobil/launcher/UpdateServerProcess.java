/*
 * Starts the update server script in a separate JVM with the games folder and extra options, and
 * blocks until its merged output prints a line containing "listening"; if the output ends first,
 * construction fails. close destroys the process and waits for its exit, so try-with-resources
 * stops the server.
 */
package com.torbefen.mobil.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs stubs/UpdateServer.java in its own JVM, as a user starts it, until closed. */
final class UpdateServerProcess implements AutoCloseable {
    private final Process process;

    UpdateServerProcess(File games, String... options) throws IOException {
        // Reuses the running JVM's launcher when its path is known, otherwise "java" from the
        // path.
        List<String> cmd = new ArrayList<>(Arrays.asList(ProcessHandle.current().info().command().orElse("java"), "stubs/UpdateServer.java", games.getPath()));
        cmd.addAll(Arrays.asList(options));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = out.readLine()) != null; ) if (line.contains("listening")) return;
        throw new IOException("update server did not start");
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
