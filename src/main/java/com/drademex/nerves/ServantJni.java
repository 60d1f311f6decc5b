/*
 * Runs shell commands through sh -c, with errors merged into the output. A command either runs to
 * completion or is kept open in a shared map under an integer handle. execOpen adds the handle,
 * execRead and execWrite use it, and execClose removes it, after which every call on that handle
 * gives -1. All output is read to end of stream.
 */
package com.drademex.nerves;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * shell 命令执行：execCMD 如 system()，execOpen/execRead/execWrite/execClose 如 popen/pclose。
 * 失败时返回 -1
 */
public class ServantJni {
    private static final Map<Integer, Process> processes = new ConcurrentHashMap<>();
    /**
     * Handles start at 1 and rise by one inside the synchronized execOpen, so they are not reused;
     * the map is concurrent because the other calls are not synchronized.
     */
    private static int nextHandle = 1;

    /**
     * Runs the command through sh, prints its output and returns its exit status.
     */
    public static int execCMD(String cmd) {
        try {
            // Stdin is closed so that a command reading input sees its end, and output is drained
            // before waitFor so that a full pipe cannot stall the command.
            Process process = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
            process.getOutputStream().close();
            System.out.print(readAll(process.getInputStream()));
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Mode "r" reads the command's output, "w" writes to its input; returns the handle.
     */
    public static synchronized int execOpen(String cmd, String mode) {
        try {
            ProcessBuilder builder = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true);
            // In "w" mode the output goes straight to this process's stdout, as nothing here reads
            // it; a mode other than "r" or "w" leaves both pipes open.
            if (mode.startsWith("w")) {
                builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            }
            Process process = builder.start();
            if (mode.startsWith("r")) {
                process.getOutputStream().close();
            }
            processes.put(nextHandle, process);
            return nextHandle++;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Appends the command's output up to its end and returns how many characters were read.
     */
    public static int execRead(int pid, StringBuffer result) {
        Process process = processes.get(pid);
        if (process == null) return -1;
        try {
            // Blocks until the command ends its output: for echo hi; echo there it appends
            // hi\nthere\n and returns 9.
            String out = readAll(process.getInputStream());
            result.append(out);
            return out.length();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static int execWrite(int pid, String cmd) {
        Process process = processes.get(pid);
        if (process == null) return -1;
        try {
            byte[] data = cmd.getBytes();
            process.getOutputStream().write(data);
            process.getOutputStream().flush();
            return data.length;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Closes the command's input, waits for it and returns its exit status.
     */
    public static int execClose(int pid) {
        Process process = processes.remove(pid);
        if (process == null) return -1;
        try {
            // Closing stdin lets a writer such as cat see end of input and exit; without it
            // waitFor could block.
            process.getOutputStream().close();
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Puts the name from /proc/pid/cmdline in processName; 0 when found.
     */
    public static int getProcessNameByPid(StringBuffer processName, int pid) {
        try (InputStream in = new FileInputStream("/proc/" + pid + "/cmdline")) {
            String name = readAll(in);
            // The arguments are NUL-separated, so the name ends at the first NUL; an empty file or
            // a missing pid gives -1.
            int end = name.indexOf('\0');
            name = end < 0 ? name : name.substring(0, end);
            if (name.isEmpty()) return -1;
            processName.append(name);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString();
    }
}
