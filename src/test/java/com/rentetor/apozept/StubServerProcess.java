package com.rentetor.apozept;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Starts stubs/server (the stand-in for the app's server) in its own JVM, once for the whole
 * test run, and talks to its pharmacy's side on 127.0.0.1:3002.
 */
public class StubServerProcess {

    public static synchronized void start() throws Exception {
        if (isRunning()) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("stubserver.classpath"), "stubserver.StubServer");
        // One merged stream lets a single reader both wait for READY and show startup errors.
        builder.redirectErrorStream(true);
        final Process process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));

        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null && !line.equals("READY")) {
            System.out.println("[server] " + line);
        }
        // Null means the output ended before READY, for example because the server exited while
        // starting.
        if (line == null) {
            throw new IllegalStateException("stub server did not start");
        }
        // Keeps draining output after READY so the child never blocks on a full pipe; as a daemon
        // thread it does not hold the JVM open.
        Thread pump = new Thread(() -> {
            try {
                String l;
                while ((l = reader.readLine()) != null) {
                    System.out.println("[server] " + l);
                }
            } catch (Exception ignored) {
            }
        });
        pump.setDaemon(true);
        pump.start();
    }

    private static boolean isRunning() {
        try (Socket socket = new Socket("127.0.0.1", 3001)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs a command of the pharmacy's side, e.g. pharmacy("text", "orderId", "5", "text", "Hallo"). */
    public static String pharmacy(String command, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        // Params are name/value pairs, and an odd last name is dropped:
        // ("orderId","5","text","Hallo") gives ?orderId=5&text=Hallo, with only the values
        // encoded.
        for (int i = 0; i + 1 < params.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:3002/" + command + query).openConnection();
        // From status 400 on, getInputStream would throw, so the error body is read and returned
        // instead.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
