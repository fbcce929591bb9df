/*
 * Turns each write into an append that is queued on the Swing event thread, so worker threads
 * never touch the text area themselves.
 */
package dbxml.uploader;

import java.io.Writer;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A Writer over a text area, so that a log can be written from any thread. Text is appended on
 * the Swing event thread, in the order it was written, and the caret follows it to the end.
 */
public class JTextAreaWriter extends Writer {

	private final JTextArea area;

	public JTextAreaWriter(JTextArea area) {
		this.area = area;
	}

	@Override
	public void write(char[] cbuf, int off, int len) {
		// The characters are copied now because the caller may reuse cbuf before the queued append
		// runs.
		final String text = new String(cbuf, off, len);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				area.append(text);
				area.setCaretPosition(area.getDocument().getLength());
			}
		});
	}

	/**
	 * Empties the area, after any text already written has been appended.
	 */
	public void clear() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				area.setText("");
			}
		});
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
