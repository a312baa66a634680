// Stand-in for the host agent (the host agent cannot be had): a small working replacement of
// its logger service: each log is a file <name>.log in one folder.
package com.valbevan.host;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;

public class FileLogger implements IFusionLoggerService {

    private final File dir;

    public FileLogger(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    @Override
    public void log(String logName, Level level, String message, Throwable t) {
        write(logName, System.currentTimeMillis() + " " + level + " " + message, t);
    }

    @Override
    public void log(String fileName, String message) {
        write(fileName, message, null);
    }

    private synchronized void write(String name, String line, Throwable t) {
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, name + ".log"), true))) {
            out.println(line);
            if (t != null) {
                t.printStackTrace(out);
            }
        } catch (IOException e) {
            System.err.println("Cannot write " + name + ".log: " + e);
        }
    }
}
