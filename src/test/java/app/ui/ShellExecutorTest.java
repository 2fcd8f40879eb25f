package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import execution.Command;
import execution.Shell;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ShellExecutorTest {
    @Test
    public void oneShellRunsCommandsInTurn() throws Exception {
        Shell shell = ShellExecutor.getShell(false);
        assertSame(shell, ShellExecutor.getShell(false));
        List<String> lines = new ArrayList<>();
        Command first = new Command(1, "sleep 0.3", "echo one") {
            @Override
            public void commandOutput(int id, String line) {
                lines.add(line);
            }
        };
        Command second = new Command(2, "printf two; false");
        shell.add(first);
        shell.add(second);
        ShellExecutor.waitForCommand(shell, second);
        assertTrue(first.finished);
        assertEquals(List.of("one"), lines);
        assertEquals(1, second.exitCode);
        assertEquals(1, second.totalOutput);
    }
}
