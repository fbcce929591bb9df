/*
 * Runs the command-line uploader, the upload window and the import window end to end against an
 * archive server started in this process, with a fresh store and data folder for each test. Tests
 * find Swing components by exact class and position and change them on the event thread. They then
 * poll the log, the progress bar or the store until the expected result appears or about twenty
 * seconds pass. Afterwards every frame is disposed, so the next test finds only its own window.
 */
package dbxml.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import archive.ArchiveServer;

/**
 * Each job of both programs, run against the stand-in archive server on a free port.
 */
public class JobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private File store, data;
	private String base;

	@Before
	public void startServer() throws Exception {
		store = tmp.newFolder("store");
		data = tmp.newFolder("data");
		server = ArchiveServer.start(0, store);
		// Port 0 lets the server take a free port. The port actually bound is read back to build
		// the base address.
		base = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() throws Exception {
		server.stop(0);
		// Disposing on the event thread matters because frame() picks the first showing window of
		// a class. A window left over from an earlier test would be found instead.
		SwingUtilities.invokeAndWait(() -> {
			for (Frame f : Frame.getFrames())
				f.dispose();
		});
	}

	@Test
	public void commandLineStoresSpreadsheetWithItsFiles() throws Exception {
		File xls = spreadsheet("site1", "a.png", "b.wav");
		String[] args = { "-d", data.getPath(), "-f", "site1.xls", "-i", "site1", "-o", base + "RPC2" };
		String out = commandLine(args);
		assertTrue(out, out.contains("stored Detections/site1"));
		// The stored spreadsheet must match byte for byte, and the image and audio files must land
		// beside it in the -Image and -Audio folders.
		assertArrayEquals(Files.readAllBytes(xls.toPath()), read("Detections/site1"));
		assertEquals("a.png", new String(read("Detections/site1-Image/a.png")));
		assertEquals("b.wav", new String(read("Detections/site1-Audio/b.wav")));

		// The second run drops -i and -o and shrinks the spreadsheet to three bytes. It must be
		// reported as existing and must leave the first stored copy untouched.
		byte[] stored = read("Detections/site1");
		Files.write(xls.toPath(), new byte[] { 1, 2, 3 });
		out = commandLine(new String[] { "-d", data.getPath(), "-f", "site1.xls", base + "RPC2" });
		assertTrue(out, out.contains("exists"));
		assertArrayEquals(stored, read("Detections/site1"));
	}

	@Test
	public void commandLineListsMissingFiles() throws Exception {
		// gone.png does not exist. ../b.wav leads out of site1-Audio to a file that is created in
		// data. The output must still list both, and nothing may be stored.
		spreadsheet("site1", "gone.png", "../b.wav");
		new File(data, "b.wav").createNewFile();
		String out = commandLine(new String[] { "-d", data.getPath(), "-f", "site1.xls", base + "RPC2" });
		assertTrue(out, out.contains("site1-Image" + File.separator + "gone.png"));
		assertTrue(out, out.contains("site1-Audio" + File.separator + ".." + File.separator + "b.wav"));
		assertFalse(new File(store, "Detections/site1").exists());
	}

	@Test
	public void uploadXMLRPCStoresAllInOneCall() throws Exception {
		File xls = spreadsheet("site2", "a.png", "b.wav");
		XmlDBUp up = new XmlDBUp(new String[] { base });
		// The upload method is called directly with a StringWriter as its log, so the text can be
		// checked without a window.
		StringWriter log = new StringWriter();
		up.uploadXMLRPC(base + "RPC2", xls, "site2", false, log);
		assertTrue(log.toString(), log.toString().contains("stored Detections/site2"));
		assertArrayEquals(Files.readAllBytes(xls.toPath()), read("Detections/site2"));
		assertEquals("b.wav", new String(read("Detections/site2-Audio/b.wav")));
	}

	@Test
	public void uploadWindowPostsTypedFile() throws Exception {
		File doc = document("obs.xml", 100);
		new XmlDBUp(new String[] { base });
		// The test expects the constructor, given only the base address, to show the upload
		// window.
		Frame frame = frame(XmlDBUp.XmlRPCFrame.class);
		SwingUtilities.invokeAndWait(() -> {
			// The second text field holds the file path. postActionEvent fires it as if Enter were
			// pressed, before Upload is clicked.
			JTextField file = all(frame, JTextField.class).get(1);
			file.setText(doc.getPath());
			file.postActionEvent();
			button(frame, "Upload").doClick();
		});
		JTextArea log = all(frame, JTextArea.class).get(0);
		waitFor(() -> log.getText().contains("obs.xml: stored Detections/obs"));
		assertArrayEquals(Files.readAllBytes(doc.toPath()), read("Detections/obs"));
	}

	@Test
	public void importFrameSendsFileWithImportMap() throws Exception {
		ImportFrame frame = importFrame();
		List<JComboBox> boxes = all(frame, JComboBox.class);
		// The first combo box picks the collection. The map is uploaded first and awaited, because
		// the next upload names it as import map.
		SwingUtilities.invokeAndWait(() -> boxes.get(0).setSelectedItem("SourceMaps"));
		submit(frame, 0, document("ShipMap.xml", 50));
		waitFor(() -> new File(store, "SourceMaps/ShipMap").isFile());

		File big = document("big.xml", 9000);
		SwingUtilities.invokeAndWait(() -> {
			boxes.get(0).setSelectedItem("Detections");
			boxes.get(1).setSelectedItem("ShipMap");
		});
		submit(frame, 0, big);
		// submit has already waited for Submit to come back and drained the event queue, so the
		// log is complete here.
		String log = logs(frame).get(0).getText();
		assertTrue(log, log.contains("big.xml: stored Detections/big (9000 bytes, new document), "
				+ "import map ShipMap, sent chunked"));
		assertArrayEquals(Files.readAllBytes(big.toPath()), read("Detections/big"));
	}

	@Test
	public void importFrameSendsFolder() throws Exception {
		File folder = tmp.newFolder("folder");
		// Each file holds its own name, so every stored document can be matched to its source.
		for (String name : new String[] { "a.xml", "b.xml", "c.xml" })
			Files.write(new File(folder, name).toPath(), name.getBytes());
		ImportFrame frame = importFrame();
		submit(frame, 0, folder);
		JProgressBar progress = all(frame, JProgressBar.class).get(0);
		// A maximum of 3 and a value of 3 mean the worker published its last count for all three
		// files.
		waitFor(() -> progress.getMaximum() == 3 && progress.getValue() == 3);
		for (String id : new String[] { "a", "b", "c" })
			assertEquals(id + ".xml", new String(read("Detections/" + id)));
	}

	@Test
	public void importFrameSendsOdbcFile() throws Exception {
		ImportFrame frame = importFrame();
		File mdb = document("harp.mdb", 200);
		submit(frame, 1, mdb);
		assertTrue(logs(frame).get(1).getText().contains("harp.mdb: stored Detections/harp"));
		assertArrayEquals(Files.readAllBytes(mdb.toPath()), read("Detections/harp"));
	}

	@Test
	public void importFrameSendsOdbcConnectionWithoutKeepingPassword() throws Exception {
		ImportFrame frame = importFrame();
		SwingUtilities.invokeAndWait(() -> {
			// Fourth combo box and fourth text field belong to the ODBC connection. The password
			// field is the only JPasswordField, since all() matches exact classes.
			all(frame, JComboBox.class).get(3).setSelectedItem("ODBC Connection String");
			all(frame, JTextField.class).get(3).setText("Server=db;Database=Harp");
			all(frame, JPasswordField.class).get(0).setText("s3cret");
		});
		submit(frame, 2, null);
		String log = logs(frame).get(1).getText();
		assertTrue(log, log.contains("stored Detections/Harp") && log.contains("a password came"));
		// The stored body keeps only the key=value pairs, one per line, and never the password.
		assertEquals("Server=db\nDatabase=Harp\n", new String(read("Detections/Harp")));

		// With MySQL chosen for the same fields, the test expects another document, HarpDB, of 128
		// bytes.
		SwingUtilities.invokeAndWait(() -> all(frame, JComboBox.class).get(3).setSelectedItem("MySQL"));
		submit(frame, 2, null);
		log = logs(frame).get(1).getText();
		assertTrue(log, log.contains("stored Detections/HarpDB (128 bytes, new document), a password came"));
	}

	@Test
	public void importFrameLogsRefusalAndClearsOnlyChosenLog() throws Exception {
		ImportFrame frame = importFrame();
		// The second combo box names the import map. NoMap is not in SourceMaps, so the upload is
		// refused with 404 and nothing is stored.
		SwingUtilities.invokeAndWait(() -> all(frame, JComboBox.class).get(1).setSelectedItem("NoMap"));
		submit(frame, 0, document("obs.xml", 10));
		String log = logs(frame).get(0).getText();
		assertTrue(log, log.contains("refused with status 404: no import map NoMap"));
		assertFalse(new File(store, "Detections/obs").exists());

		SwingUtilities.invokeAndWait(() -> {
			// Text is put in the ODBC log and its tab chosen before Clear log. Only that log may
			// empty, and the file log must keep its refusal text.
			logs(frame).get(1).setText("odbc");
			tabs(frame).get(0).setSelectedIndex(1);
			button(frame, "Clear log").doClick();
		});
		waitFor(() -> logs(frame).get(1).getText().isEmpty());
		assertEquals(log, logs(frame).get(0).getText());
	}

	/** A spreadsheet id.xls whose Detections sheet names an image and, after a blank row, an audio file. */
	private File spreadsheet(String id, String image, String audio) throws Exception {
		HSSFWorkbook book = new HSSFWorkbook();
		HSSFSheet sheet = book.createSheet("Detections");
		// Row 2 is left out, so the sheet has a gap before the audio row.
		String[][] rows = { { "Species", "Image", "Audio" }, { "Oo", image, "none" }, {}, { "Gg", "none", audio } };
		for (int r = 0; r < rows.length; r++) {
			if (rows[r].length == 0)
				continue;
			HSSFRow row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++)
				row.createCell(c).setCellValue(rows[r][c]);
		}
		File xls = new File(data, id + ".xls");
		try (FileOutputStream out = new FileOutputStream(xls)) {
			book.write(out);
		}
		// a.png and b.wav are always written, whatever the sheet names. Tests can therefore list
		// names that are missing.
		for (String[] file : new String[][] { { "Image", "a.png" }, { "Audio", "b.wav" } }) {
			File dir = new File(data, id + "-" + file[0]);
			dir.mkdir();
			Files.write(new File(dir, file[1]).toPath(), file[1].getBytes());
		}
		return xls;
	}

	private File document(String name, int size) throws Exception {
		File doc = new File(data, name);
		byte[] content = new byte[size];
		// Bytes cycle through a to z, e.g. size 28 gives "abcdefghijklmnopqrstuvwxyzab".
		for (int i = 0; i < size; i++)
			content[i] = (byte) ('a' + i % 26);
		Files.write(doc.toPath(), content);
		return doc;
	}

	private byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(store, path).toPath());
	}

	private static String commandLine(String[] args) throws Exception {
		PrintStream was = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is swapped to capture what the command line prints. It is put back in finally
		// even when the run throws.
		System.setOut(new PrintStream(out, true));
		try {
			new XmlDBUp(args);
		} finally {
			System.setOut(was);
		}
		return out.toString();
	}

	private ImportFrame importFrame() throws Exception {
		ImportFrame.launch(base, data.getPath());
		return frame(ImportFrame.class);
	}

	/**
	 * Fills the chosen source (0 file import, 1 ODBC file, 2 ODBC networked), clicks Submit and
	 * waits until the window takes uploads again.
	 */
	private static void submit(ImportFrame frame, int source, File file) throws Exception {
		JButton submit = button(frame, "Submit");
		SwingUtilities.invokeAndWait(() -> {
			// Source 0 picks outer tab 0. Sources 1 and 2 pick outer tab 1, then inner tab 0 for
			// an ODBC file or 1 for a networked source.
			tabs(frame).get(0).setSelectedIndex(source == 0 ? 0 : 1);
			tabs(frame).get(1).setSelectedIndex(source == 2 ? 1 : 0);
			if (file != null)
				all(frame, JTextField.class).get(source == 0 ? 1 : 2).setText(file.getPath());
			submit.doClick();
		});
		// Submit is taken to be disabled while an upload runs. Once it is enabled again, the empty
		// invokeAndWait lets log appends already queued on the event thread finish first.
		waitFor(() -> submit.isEnabled());
		SwingUtilities.invokeAndWait(() -> {});
	}

	private static List<JTextArea> logs(ImportFrame frame) {
		return all(frame, JTextArea.class);
	}

	private static List<JTabbedPane> tabs(ImportFrame frame) {
		return all(frame, JTabbedPane.class);
	}

	private static JButton button(Container root, String text) {
		// The match is by prefix, and the first button in window order wins.
		for (JButton b : all(root, JButton.class))
			if (b.getText().startsWith(text))
				return b;
		throw new AssertionError("no button " + text);
	}

	/** The components of exactly this class, in the order the window holds them. */
	private static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			// The class must match exactly, so a JPasswordField never shifts the JTextField
			// indices. Nested components come depth first, right after their container.
			if (c.getClass() == type)
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	private static <T extends Frame> T frame(Class<T> type) throws Exception {
		// Polls up to 200 times at 100 ms, about twenty seconds, because windows appear
		// asynchronously.
		for (int tries = 0; tries < 200; tries++) {
			for (Frame f : Frame.getFrames())
				if (type.isInstance(f) && f.isShowing())
					return type.cast(f);
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + type.getSimpleName());
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int tries = 0; tries < 200 && !condition.call(); tries++)
			Thread.sleep(100);
		// Checked once more after the loop, so a condition met during the last sleep still passes,
		// and a real timeout fails with a message.
		assertTrue("timed out", condition.call());
	}
}
