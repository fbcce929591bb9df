/*
 * Stand-in for the archive server, which can't be had here: a small program that does the
 * server's work for the calls the uploader makes, so that its jobs can be run and tested on this
 * machine. Documents are files under a store folder: <store>/<collection>/<id>, and the image and
 * audio files of a spreadsheet <store>/<collection>/<id>-Image/<name> and <id>-Audio/<name>.
 *
 *   java -cp "target/test-classes:target/dependency/*" archive.ArchiveServer [port [store]]
 *
 * REST (as UploadWorker sends it) and XML-RPC (as XmlDBUp calls it, at /RPC2) share one port on
 * localhost.
 */
package archive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ArchiveServer {

	/** A request the archive refuses, with its HTTP status. */
	private static class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** A spreadsheet upload opened by submitUploadJob; its image and audio files wait here. */
	private static class Job {
		String collection, id;
		boolean overwrite;
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	}

	private final File store;
	private final Map<String, Job> jobs = new HashMap<String, Job>();
	private int lastJob = 0;
	private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() {};

	private ArchiveServer(File store) {
		this.store = store.getAbsoluteFile().toPath().normalize().toFile();
		rpc.setHandlerMapping(new XmlRpcHandlerMapping() {
			public XmlRpcHandler getHandler(final String method) {
				return new XmlRpcHandler() {
					public Object execute(XmlRpcRequest request) throws XmlRpcException {
						return call(method, request);
					}
				};
			}
		});
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9779;
		File store = new File(args.length > 1 ? args[1] : "archive-store");
		HttpServer http = start(port, store);
		String base = "http://localhost:" + http.getAddress().getPort() + "/";
		System.out.println("REST:    " + base + "<collection>");
		System.out.println("XML-RPC: " + base + "RPC2");
		System.out.println("store:   " + store.getAbsolutePath());
	}

	/** Serves on localhost; port 0 takes a free one. */
	public static HttpServer start(int port, File store) throws IOException {
		final ArchiveServer archive = new ArchiveServer(store);
		HttpServer http = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", archive::rest);
		http.createContext("/RPC2", archive::xmlrpc);
		http.start();
		return http;
	}

	private void rest(HttpExchange exchange) throws IOException {
		int status = 200;
		String reply;
		try {
			reply = post(exchange);
		} catch (Refusal r) {
			status = r.status;
			reply = r.getMessage();
		}
		byte[] bytes = reply.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * POST /collection?name=id&overwrite=..[&importmap=..][&species=..][&odbc=true]: the body is
	 * the document, or for a networked ODBC source (odbc and no name) its connection string.
	 */
	private String post(HttpExchange exchange) throws IOException, Refusal {
		if (!"POST".equals(exchange.getRequestMethod()))
			throw new Refusal(405, "only POST is served");
		String collection = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"),
						kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		byte[] body = readAll(exchange.getRequestBody());

		String details = "";
		String[][] maps = { { "importmap", "SourceMaps", "import map" },
				{ "species", "SpeciesAbbreviations", "species map" } };
		for (String[] map : maps) {
			String name = query.get(map[0]);
			if (name == null)
				continue;
			if (!document(map[1], name).isFile())
				throw new Refusal(404, "no " + map[2] + " " + name + " in " + map[1]);
			details += ", " + map[2] + " " + name;
		}

		String name = query.get("name");
		if (name == null && "true".equals(query.get("odbc"))) {
			StringBuffer kept = new StringBuffer();
			int passwords = 0;
			for (String pair : new String(body, "UTF-8").split(";")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv[0].equalsIgnoreCase("Password")) {
					passwords++;
					continue;
				}
				if (kv.length < 2)
					continue;
				kept.append(pair.trim()).append('\n');
				if (kv[0].equalsIgnoreCase("Database"))
					name = kv[1];
				else if (kv[0].equalsIgnoreCase("DBQ") && name == null) {
					String file = kv[1].substring(kv[1].replace('\\', '/').lastIndexOf('/') + 1);
					name = file.lastIndexOf('.') > 0 ? file.substring(0, file.lastIndexOf('.')) : file;
				}
			}
			if (name == null)
				throw new Refusal(400, "the connection string names no Database= or DBQ=");
			body = kept.toString().getBytes("UTF-8");
			details += passwords == 0 ? ", no password came with it" : passwords == 1
					? ", a password came with it" : ", " + passwords + " passwords came with it";
		}
		if (name == null || collection.isEmpty())
			throw new Refusal(400, "a collection and a name are needed");
		if ("chunked".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Transfer-Encoding")))
			details += ", sent chunked";
		return storeDocument(collection, name, "true".equals(query.get("overwrite")), body,
				new HashMap<String, byte[]>()) + details;
	}

	private void xmlrpc(final HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, 0);
		try {
			rpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
				public InputStream newInputStream() {
					return exchange.getRequestBody();
				}

				public OutputStream newOutputStream() {
					return exchange.getResponseBody();
				}

				public void close() {
					exchange.close();
				}
			});
		} catch (XmlRpcException e) {
			throw new IOException(e);
		}
	}

	/** The XML-RPC methods; every parameter comes as a string, file contents in Base64. */
	private Object call(String method, XmlRpcRequest request) throws XmlRpcException {
		String[] p = new String[request.getParameterCount()];
		for (int i = 0; i < p.length; i++)
			p[i] = String.valueOf(request.getParameter(i));
		try {
			if (method.equals("submitUploadJob")) {
				// (collection, id[, "True"])
				Job job = new Job();
				job.collection = p[0];
				job.id = p[1];
				job.overwrite = p.length > 2 && p[2].equals("True");
				refuseExisting(document(job.collection, job.id), job.overwrite);
				String jobId = "job" + (++lastJob);
				jobs.put(jobId, job);
				return jobId;
			} else if (method.equals("submitAVJob")) {
				// (job, "-i" or "-a", name, Base64)
				Job job = job(p[0]);
				job.files.put(avPath(job.id, p[1], p[2]), Base64.getDecoder().decode(p[3]));
				return "kept " + p[2];
			} else if (method.equals("finishUploadJob")) {
				// (job, file name, Base64)
				Job job = job(p[0]);
				jobs.remove(p[0]);
				return storeDocument(job.collection, job.id, job.overwrite,
						Base64.getDecoder().decode(p[2]), job.files) + ", from " + p[1];
			} else if (method.equals("addSpreadsheet")) {
				// (collection, id, file name, Base64, "-o" or "", then flag, name, Base64 a file)
				Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
				for (int i = 5; i + 2 < p.length; i += 3)
					files.put(avPath(p[1], p[i], p[i + 1]), Base64.getDecoder().decode(p[i + 2]));
				return storeDocument(p[0], p[1], p[4].equals("-o"),
						Base64.getDecoder().decode(p[3]), files) + ", from " + p[2];
			}
			throw new XmlRpcException("no method " + method);
		} catch (Refusal | IOException | IllegalArgumentException e) {
			throw new XmlRpcException(e.getMessage());
		}
	}

	private Job job(String jobId) throws Refusal {
		Job job = jobs.get(jobId);
		if (job == null)
			throw new Refusal(404, "no job " + jobId);
		return job;
	}

	private static String avPath(String id, String flag, String name) throws Refusal {
		if (flag.equals("-i"))
			return id + "-Image/" + name;
		if (flag.equals("-a"))
			return id + "-Audio/" + name;
		throw new Refusal(400, "unknown file flag " + flag);
	}

	/** The file of a document, which must lie in the store. */
	private File document(String collection, String name) throws Refusal {
		File doc = new File(new File(store, collection), name);
		if (!doc.toPath().normalize().startsWith(store.toPath()))
			throw new Refusal(400, "outside the store: " + collection + "/" + name);
		return doc;
	}

	private static void refuseExisting(File doc, boolean overwrite) throws Refusal {
		if (doc.exists() && !overwrite)
			throw new Refusal(409, "document " + doc.getParentFile().getName() + "/"
					+ doc.getName() + " exists and overwrite was not asked for");
	}

	/**
	 * Stores a document and the files that go with it (paths within its collection), and says
	 * what was stored.
	 */
	private String storeDocument(String collection, String id, boolean overwrite, byte[] content,
			Map<String, byte[]> files) throws IOException, Refusal {
		File doc = document(collection, id);
		refuseExisting(doc, overwrite);
		boolean replaced = doc.exists();
		String reply = "stored " + collection + "/" + id + " (" + content.length + " bytes, "
				+ (replaced ? "replaced the document" : "new document") + ")";
		for (Map.Entry<String, byte[]> file : files.entrySet())
			write(document(collection, file.getKey()), file.getValue());
		if (!files.isEmpty())
			reply += " with " + String.join(", ", files.keySet());
		write(doc, content);
		return reply;
	}

	private static void write(File file, byte[] content) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0;)
			buffer.write(chunk, 0, n);
		return buffer.toByteArray();
	}
}
