/*
 * Stand-in for mobile-ffmpeg's FFmpeg (not served by the registry): hands the same command line on
 * to the machine's ffmpeg program and returns its exit code.
 */
package com.arthenica.mobileffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {

    private static volatile Process running;
    private static volatile boolean cancelled;

    private FFmpeg() {
    }

    /** Runs ffmpeg with the given arguments and waits for it; returns its exit code. */
    public static int execute(final String command) {
        final List<String> line = new ArrayList<>();
        line.add("ffmpeg");
        line.addAll(parseArguments(command));
        cancelled = false;
        try {
            final Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
            running = process;
            process.getOutputStream().close();
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(output);
            }
            final int rc = process.waitFor();
            Config.lastCommandOutput = output.toString();
            return cancelled ? Config.RETURN_CODE_CANCEL : rc;
        } catch (IOException e) {
            Config.lastCommandOutput = String.valueOf(e.getMessage());
            return 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Config.RETURN_CODE_CANCEL;
        } finally {
            running = null;
        }
    }

    /** Stops the command that is running, if any. */
    public static void cancel() {
        final Process process = running;
        if (process != null) {
            cancelled = true;
            process.destroy();
        }
    }

    /** Splits a command line on spaces; single or double quotes keep a part whole and are dropped. */
    static List<String> parseArguments(final String command) {
        final List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inArgument = false;
        char quote = 0;
        for (int i = 0; i < command.length(); i++) {
            final char c = command.charAt(i);
            if (quote != 0) {
                if (c == quote) quote = 0;
                else current.append(c);
            } else if (c == '\'' || c == '"') {
                quote = c;
                inArgument = true;
            } else if (c == ' ') {
                if (inArgument) {
                    arguments.add(current.toString());
                    current = new StringBuilder();
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) arguments.add(current.toString());
        return arguments;
    }
}
