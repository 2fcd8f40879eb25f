/*
 * DexDataStore backed by one RandomAccessFile opened read-write, handing out input and output
 * streams that start at a given byte offset into it.
 */
package lantato;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.jf.dexlib2.writer.io.DexDataStore;
import org.jf.util.RandomAccessFileInputStream;
import org.jf.util.RandomAccessFileOutputStream;

public final class RandomAccessFileStore implements DexDataStore {
    public final RandomAccessFile file;

    public RandomAccessFileStore(File backedFile) throws IOException {
        this.file = new RandomAccessFile(backedFile, "rw");
        // Truncates any existing content so that the store starts empty.
        this.file.setLength(0L);
    }

    @Override
    public OutputStream outputAt(int startPosition) {
        return new RandomAccessFileOutputStream(this.file, startPosition);
    }

    /**
     * Callers must close the store themselves to release the file handle.
     */
    public void close() throws IOException {
        this.file.close();
    }

    @Override
    public InputStream readAt(int startPosition) {
        return new RandomAccessFileInputStream(this.file, startPosition);
    }
}
