// Stand-in for the root shell library's Command: command lines run in a Shell, their output and completion.
package execution;

public class Command {
    public final int id;
    public boolean started;
    public boolean finished;
    public int processedOutput;
    public int totalOutput;
    public int exitCode = -1;
    private final String[] command;

    public Command(int id, String... command) {
        this.id = id;
        this.command = command;
    }

    public String getCommand() {
        return String.join("\n", command);
    }

    /** Called with each line the command prints. */
    public void commandOutput(int id, String line) {
    }

    /** Called once the command has finished. */
    public void commandCompleted(int id, int exitCode) {
    }

    void output(String line) {
        started = true;
        totalOutput++;
        commandOutput(id, line);
        processedOutput++;
    }

    void finish(int exitCode) {
        synchronized (this) {
            started = true;
            this.exitCode = exitCode;
            finished = true;
            notifyAll();
        }
        commandCompleted(id, exitCode);
    }
}
