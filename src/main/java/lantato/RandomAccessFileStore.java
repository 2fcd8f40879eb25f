package lantato;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import storage.StreamStore;
import streams.RandomAccessInputStream;
import streams.RandomAccessOutputStream;

public final class RandomAccessFileStore implements StreamStore {
    public final RandomAccessFile file;

    public RandomAccessFileStore(File backedFile) throws IOException {
        this.file = new RandomAccessFile(backedFile, "rw");
        this.file.setLength(0L);
    }

    @Override
    public OutputStream openOutput(int startPosition) {
        return new RandomAccessOutputStream(this.file, startPosition);
    }

    public void close() throws IOException {
        this.file.close();
    }

    public InputStream openInput(int startPosition) {
        return new RandomAccessInputStream(this.file, startPosition);
    }
}
