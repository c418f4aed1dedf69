package com.cydevia.core.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;

public final class Executor {

    private Executor() {
    }

    /**
     * Runs the command and waits for it to end.
     *
     * @param stdin fed to the process, may be null for no input
     * @param stdout receives the process's output, may be null to discard it
     * @param stderr receives the process's error output
     * @return the exit code
     */
    public static int execute(String[] command, InputStream stdin, OutputStream stdout, Writer stderr) throws Exception {
        Process process = new ProcessBuilder(command).start();
        // Output and error output are pumped in their own threads so a full pipe cannot block the process.
        FutureTask<Long> outPump = new FutureTask<>(() -> stdout != null ? IOUtils.copyLarge(process.getInputStream(), stdout) : IOUtils.consume(process.getInputStream()));
        FutureTask<Long> errPump = new FutureTask<>(() -> IOUtils.copyLarge(new InputStreamReader(process.getErrorStream(), Charset.defaultCharset()), stderr));
        new Thread(outPump).start();
        new Thread(errPump).start();
        try (OutputStream processIn = process.getOutputStream()) {
            if (stdin != null) {
                IOUtils.copy(stdin, processIn);
            }
        }
        int exitCode = process.waitFor();
        outPump.get();
        errPump.get();
        return exitCode;
    }
}
