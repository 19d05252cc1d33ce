package org.bririlio.replicator;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Appends to a file that already holds an object stream, so that one ObjectInputStream reads the
 * old and the new objects. No second stream header is written; a reset marker takes its place, so
 * the reader drops the handles of the earlier part just as this stream starts without them.
 */
public class AppendingObjectOutputStream extends ObjectOutputStream {

	public AppendingObjectOutputStream(OutputStream out) throws IOException {
		super(out);
	}

	@Override
	protected void writeStreamHeader() throws IOException {
		reset();
	}
}
