// Stand-in for the root shell library's Shell: one long-lived shell process running queued commands in order.
package execution;

import exceptions.ShellException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class Shell {
    private static final String END = "--command-end--";
    public static Shell shell;
    private static Shell rootShell;

    public final List<Command> commands = Collections.synchronizedList(new ArrayList<>());
    public volatile int currentIndex;
    public volatile boolean executing;
    public volatile boolean reading;
    private final Process process;
    private final Writer input;

    /** Starts the shell at path; where the host has no such file (an Android path), /bin/sh. */
    public Shell(String path, int shellType, int shellContext) throws ShellException {
        String program = path.startsWith("/") && !new File(path).canExecute() ? "/bin/sh" : path;
        try {
            process = new ProcessBuilder(program).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new ShellException(e);
        }
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(this::read, "shell-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** The root shell ("su"), started on first use. */
    public static synchronized Shell getShell(int timeout) throws IOException, TimeoutException, ShellException {
        if (rootShell == null) {
            rootShell = new Shell("su", 0, 0);
        }
        return rootShell;
    }

    public synchronized Command add(Command command) throws IOException {
        commands.add(command);
        executing = true;
        input.write(command.getCommand() + "\necho \"" + END + " $?\"\n");
        input.flush();
        return command;
    }

    public void close() {
        process.destroy();
    }

    private void read() {
        reading = true;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Command command = commands.get(currentIndex);
                int end = line.indexOf(END);
                if (end < 0) {
                    command.output(line);
                    continue;
                }
                if (end > 0) {
                    command.output(line.substring(0, end));
                }
                currentIndex++;
                executing = currentIndex < commands.size();
                command.finish(Integer.parseInt(line.substring(end + END.length()).trim()));
            }
        } catch (IOException ignored) {
        } finally {
            reading = false;
            executing = false;
        }
    }
}
