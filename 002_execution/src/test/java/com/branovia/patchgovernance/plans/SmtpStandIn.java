/*
 * Runs a minimal SMTP responder for tests on a daemon thread. The constructor binds a free local
 * port and starts serve(), which takes one connection at a time, answers every command and keeps
 * the body of each DATA block in messages. Tests point the mail sender at port() and read messages
 * afterwards; close() ends the accept loop.
 */
package com.branovia.patchgovernance.plans;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the SMTP server in tests: accepts every message on a free local port and keeps its raw text. */
final class SmtpStandIn implements AutoCloseable {

    /**
     * Copy-on-write so the serving thread can append while a test thread reads; each entry is a
     * message's lines, each ended by \n, without the closing dot line.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    SmtpStandIn() throws IOException {
        // Port 0 lets the system pick any free port.
        server = new ServerSocket(0);
        Thread thread = new Thread(this::serve, "smtp-stand-in");
        // Daemon, so the thread never keeps the test JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    int port() {
        return server.getLocalPort();
    }

    private void serve() {
        // After close(), accept throws, the exception is swallowed and this check ends the loop.
        while (!server.isClosed()) {
            try (Socket socket = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
                // The client waits for a 220 greeting before it sends anything.
                out.print("220 stand-in\r\n");
                out.flush();
                StringBuilder data = null;
                String line;
                while ((line = in.readLine()) != null) {
                    // A non-null builder means the connection is inside a DATA block, which lasts
                    // until a line holding only a dot.
                    if (data != null) {
                        if (line.equals(".")) {
                            messages.add(data.toString());
                            data = null;
                            reply(out, "250 OK");
                        } else {
                            data.append(line).append('\n');
                        }
                    } else if (line.toUpperCase().startsWith("DATA")) {
                        data = new StringBuilder();
                        reply(out, "354 go on");
                    } else if (line.toUpperCase().startsWith("QUIT")) {
                        reply(out, "221 bye");
                        break;
                    } else {
                        // Every other command (HELO, MAIL FROM, RCPT TO and so on) gets 250 so the
                        // client goes on.
                        reply(out, "250 OK");
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    /**
     * Replies end in CRLF and are flushed at once, because the client blocks until it reads each
     * one.
     */
    private static void reply(PrintWriter out, String text) {
        out.print(text + "\r\n");
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
