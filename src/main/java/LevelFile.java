import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A pack resource: blocks, each a 2-byte big-endian length and that many bytes.
 */
public class LevelFile {
	public boolean valid;
	public byte[] data;

	private final String name;
	private DataInputStream in;
	private int current; // index of the next block

	public LevelFile(String name) {
		this.name = name;
		open();
	}

	private void open() {
		close();
		InputStream s = getClass().getResourceAsStream(name);
		valid = s != null;
		if (valid) {
			in = new DataInputStream(s);
		}
		current = 0;
	}

	/** Moves to block i, reopening the stream for a block already passed. */
	private void seek(int i) {
		if (i < current) {
			open();
		}
		while (valid && current < i) {
			skip();
		}
	}

	public byte[] readBlock(int i) {
		seek(i);
		return valid ? readAll() : null;
	}

	public byte[] readAll() {
		try {
			data = new byte[in.readUnsignedShort()];
			in.readFully(data);
			current++;
			return data;
		}
		catch (IOException x) {
			return null;
		}
	}

	public int read(byte[] buf) {
		try {
			int len = in.readUnsignedShort();
			in.readFully(buf, 0, len);
			current++;
			return len;
		}
		catch (IOException x) {
			return -1;
		}
	}

	public int read(int i, byte[] buf) {
		seek(i);
		return read(buf);
	}

	public void skip() {
		try {
			in.skipBytes(in.readUnsignedShort());
			current++;
		}
		catch (IOException x) {
			valid = false;
		}
	}

	public void close() {
		try {
			if (in != null) {
				in.close();
			}
		}
		catch (IOException x) {
		}
		in = null;
	}
}
