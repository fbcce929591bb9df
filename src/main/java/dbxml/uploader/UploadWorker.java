/*
 * Runs an upload job on a background thread. doInBackground turns the source into a list of
 * documents, and send posts each one as a single REST request. process then moves the finished
 * count to the progress bar on the event thread. The setters fill fields that the background
 * thread reads, so they belong before execute. One Jersey client serves every request of the
 * worker.
 */
package dbxml.uploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

/**
 * Sends documents to a collection of the archive server over REST, off the Swing event thread.
 * Each document is one request:
 *   POST server/collection?name=id&overwrite=true|false[&importmap=..][&species=..][&odbc=true]
 * with the document as the body. Replies and failures go to the log; a failure only ends the
 * document it concerns.
 */
public class UploadWorker extends SwingWorker<Void, Integer> {

	public enum ImportMethods { FILE, DIR, ODBCFILE, ODBCNETWORKED }

	private String server;
	private String collection;
	private Writer log;
	private JProgressBar progress;
	private Client client = Client.create();

	private ImportMethods importType = ImportMethods.FILE;
	private File source;
	private boolean overwrite;
	private String importMap;
	private String speciesMap;
	private String connectionString;
	/**
	 * Written by the background thread and read in process on the event thread, hence volatile.
	 */
	private volatile int total;

	public UploadWorker(URL server, String collection, Writer log, JProgressBar progress,
			boolean chunked) throws URISyntaxException {
		this(server.toURI().toString(), collection, log, progress, chunked);
	}

	/**
	 * The server address is only checked when the documents are sent, and a bad one is logged.
	 * progress may be null.
	 */
	public UploadWorker(String server, String collection, Writer log, JProgressBar progress,
			boolean chunked) {
		this.server = server;
		this.collection = collection;
		this.log = log;
		this.progress = progress;
		// With any size set, Jersey sends bodies of unknown length chunked. A value of 0 or less
		// asks for its default chunk size.
		if (chunked)
			client.setChunkedEncodingSize(0);
	}

	public void SetImport(File source, boolean overwrite) {
		this.source = source;
		this.overwrite = overwrite;
	}

	public void SetImport(String source, boolean overwrite) {
		SetImport(new File(source), overwrite);
	}

	public void setImportType(ImportMethods importType) {
		this.importType = importType;
	}

	public void setImportMap(String importMap) {
		this.importMap = importMap;
	}

	public void setSpeciesAbbreviationMap(String speciesMap) {
		this.speciesMap = speciesMap;
	}

	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}

	@Override
	protected Void doInBackground() {
		List<File> documents = new ArrayList<File>();
		// DIR sends each plain file directly inside the folder and skips subfolders. ODBCNETWORKED
		// sends one null entry, which send turns into the connection string. FILE and ODBCFILE
		// send the source itself.
		if (importType == ImportMethods.DIR) {
			File[] listed = source.listFiles();
			// listFiles gives null when the source is not a readable folder. Then the list stays
			// empty, total is 0 and nothing is sent.
			if (listed == null)
				XmlDBUp.log(log, source + ": cannot list the folder");
			else {
				// Sorting by path fixes the upload order, and so the log order, whatever order the
				// file system lists entries in.
				Arrays.sort(listed);
				for (File f : listed)
					if (f.isFile())
						documents.add(f);
			}
		} else if (importType == ImportMethods.ODBCNETWORKED)
			documents.add(null);
		else
			documents.add(source);

		total = documents.size();
		for (int done = 0; done < total; done++) {
			send(documents.get(done));
			// Counts are published only when there is a bar, because process writes to it without
			// a null check. done + 1 is the number finished, e.g. 3 after the last of three files.
			if (progress != null)
				publish(done + 1);
		}
		return null;
	}

	/**
	 * Sends one file, or the connection string when document is null.
	 */
	private void send(File document) {
		String heading = document == null ? "ODBC connection" : document.getName();
		try {
			// Each queryParam returns a new resource, hence the reassignments. Optional maps are
			// added only when set.
			WebResource resource = client.resource(server).path(collection);
			if (document != null)
				resource = resource.queryParam("name", XmlDBUp.defaultDocId(document));
			resource = resource.queryParam("overwrite", String.valueOf(overwrite));
			if (importMap != null)
				resource = resource.queryParam("importmap", importMap);
			if (speciesMap != null)
				resource = resource.queryParam("species", speciesMap);
			// odbc=true goes with every document of an ODBC file import and with the networked
			// connection string.
			if (importType == ImportMethods.ODBCFILE || document == null)
				resource = resource.queryParam("odbc", "true");

			String reply;
			// The connection string itself is the plain-text body. No file is read.
			if (document == null)
				reply = resource.type("text/plain").post(String.class, connectionString);
			else {
				// A stream has no known length, so the client sends it chunked when asked to.
				InputStream in = new FileInputStream(document);
				try {
					reply = resource.type("application/octet-stream").post(String.class, in);
				} finally {
					// Closed in finally so that a failed post does not leave the file open.
					in.close();
				}
			}
			XmlDBUp.log(log, heading + ": " + reply);
		} catch (IOException e) {
			XmlDBUp.log(log, heading + ": " + e.getMessage());
		} catch (UniformInterfaceException e) {
			// Jersey throws this for a reply status of 300 or more when a String is asked for. The
			// status and the reply text are logged.
			XmlDBUp.log(log, heading + ": refused with status " + e.getResponse().getStatus()
					+ ": " + e.getResponse().getEntity(String.class));
		} catch (ClientHandlerException | IllegalArgumentException e) {
			// ClientHandlerException covers a server that cannot be reached.
			// IllegalArgumentException covers a server string that is not a valid URI.
			XmlDBUp.log(log, heading + ": could not reach " + server + ": " + e.getMessage());
		}
	}

	@Override
	protected void process(List<Integer> done) {
		// Swing may merge several publish calls into one list, so only the latest count matters.
		// The maximum is set here because total is known only once the list is built.
		int last = done.get(done.size() - 1);
		progress.setMaximum(total);
		progress.setValue(last);
		progress.setStringPainted(true);
		progress.setString(last + " of " + total + " documents");
	}
}
