package com.garvaza;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** What the mod logs (slf4j-simple writes to System.err) while a step runs. */
final class Logs {
    static String during(Runnable step) {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            step.run();
        } finally {
            System.setErr(err);
        }
        return captured.toString();
    }
}
