/*
 * Filters a Swing file chooser to folders plus files whose last extension is in a fixed list, and
 * builds the label the chooser shows for it.
 */
package dbxml.uploader;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and the files whose extension is in the list, ignoring
 * case, e.g. { "xls", "csv" } accepts "site1.XLS".
 */
public class DialogFileFilter extends FileFilter {

	private final String[] extensions;
	private final String description;

	public DialogFileFilter(String[] extensions, String description) {
		this.extensions = extensions;
		StringBuffer patterns = new StringBuffer();
		for (String ext : extensions) {
			// The opening bracket goes only before the first pattern, so { "xls", "csv" } with
			// "Sheets" gives "Sheets (*.xls, *.csv)".
			patterns.append(patterns.length() == 0 ? " (" : ", ");
			patterns.append("*.").append(ext);
		}
		this.description = description + patterns + ")";
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		String name = f.getName();
		// Only the text after the last dot counts, so "a.tar.gz" is tested as "gz". A name ending
		// in a dot gives an empty extension.
		int dot = name.lastIndexOf('.');
		if (dot < 0)
			return false;
		String ext = name.substring(dot + 1);
		for (String candidate : extensions)
			if (candidate.equalsIgnoreCase(ext))
				return true;
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
